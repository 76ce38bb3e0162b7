package com.alnolix.de.jcomm;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** A TCP connection pair on loopback, made by ConnectorCreator as a user makes it. */
class TcpPair {
    Connector passiveConnector_;
    Connector activeConnector_;
    Connection passive_;
    Connection active_;

    TcpPair() throws Exception {
        int port = freePort();
        passiveConnector_ = ConnectorCreator.createConnector("tcpp:" + port);
        activeConnector_ = ConnectorCreator.createConnector("tcpa:localhost:" + port);
        // Both connects run in this one thread, active first; establish follows only once both
        // ends exist.
        active_ = activeConnector_.connect(5000);
        passive_ = passiveConnector_.connect(5000);
        active_.establish();
        passive_.establish();
    }

    void close() throws Exception {
        activeConnector_.destroy();
        passiveConnector_.destroy();
    }

    /** Runs a step of the other side in its own thread; get() gives its result or failure. */
    static <T> Future<T> background(Callable<T> step) {
        // get() rethrows a failure of the step wrapped in ExecutionException, so a failing
        // background step fails the test.
        FutureTask<T> task = new FutureTask<T>(step);
        new Thread(task).start();
        return task;
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; closing the socket leaves the port for
        // a connector to bind.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
