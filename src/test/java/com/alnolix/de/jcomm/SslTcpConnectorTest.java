package com.alnolix.de.jcomm;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class SslTcpConnectorTest extends TestCase {

    /** One self-signed key made by keytool, also the trust store, in the javax.net.ssl.* properties. */
    protected void setUp() throws Exception {
        File store = File.createTempFile("jxx-ssl", ".p12");
        // createTempFile leaves an empty file, and keytool expects either no file or a valid
        // store, so only the unique name is kept; deleteOnExit removes the store keytool writes
        // there.
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "jxx", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
            .redirectErrorStream(true).start();
        // Exit code zero means keytool wrote the key pair; its CN=localhost is what the host name
        // check in the tests compares against.
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    public void testTlsBothWays() throws Exception {
        int port = TcpPair.freePort();
        // sslp wraps a passive TCP connector on the port, and ssla wraps an active one toward
        // localhost, the name in the certificate.
        final Connector server = ConnectorCreator.createConnector("sslp:tcpp:" + port);
        Connector client = ConnectorCreator.createConnector("ssla:tcpa:localhost:" + port);
        // The handshake needs both sides at once, and the server's accept blocks, so it runs in
        // the background while the client connects.
        Future<Connection> accepting = TcpPair.background(() -> server.connect(10000));
        try {
            Connection connection = client.connect(10000);
            Connection accepted = accepting.get(10, TimeUnit.SECONDS);
            connection.establish();
            accepted.establish();

            connection.write("hello over tls".getBytes());
            byte[] buffer = new byte[64];
            assertEquals("hello over tls", new String(buffer, 0, accepted.read(buffer, 64, 5000, 200)));
            accepted.write("and back".getBytes());
            assertEquals("and back", new String(buffer, 0, connection.read(buffer, 64, 5000, 200)));

            NetworkInfo info = new NetworkInfo();
            connection.getNetworkInfo(info);
            // The type names the TLS layer around the TCP connection, so it starts with
            // SslTcpConnection(TCP: and ends with (tcp).
            assertTrue(info.getType(), info.getType().startsWith("SslTcpConnection(TCP:") && info.getType().endsWith("(tcp)"));
            client.disconnect(connection);
            server.disconnect(accepted);
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    public void testCertificateForAnotherHostIsRefused() throws Exception {
        int port = TcpPair.freePort();
        final Connector server = ConnectorCreator.createConnector("sslp:tcpp:" + port);
        Connector client = ConnectorCreator.createConnector("ssla:tcpa:127.0.0.1:" + port);
        // The server's Future is not read; only the client's failure is checked.
        TcpPair.background(() -> server.connect(10000));
        try {
            client.connect(10000);
            fail("TLS with a certificate for localhost, not 127.0.0.1");
        } catch (CommException expected) {
            assertTrue(expected.toString(), expected.getInfo().indexOf("SSL handshake failed") >= 0);
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    public void testPlainPeerFailsTheHandshake() throws Exception {
        final ServerSocket plain = new ServerSocket(0);
        // Accepts one connection, sends a line of text instead of a TLS handshake and closes.
        TcpPair.background(() -> {
            Socket socket = plain.accept();
            socket.getOutputStream().write("HELLO, I speak plain text\r\n".getBytes());
            socket.close();
            return null;
        });
        Connector client = ConnectorCreator.createConnector("ssla:tcpa:localhost:" + plain.getLocalPort());
        try {
            client.connect(5000);
            fail("TLS with a plain peer");
        } catch (CommException expected) {
            assertTrue(expected.toString(), expected.getInfo().indexOf("SSL handshake failed") >= 0);
        } finally {
            client.destroy();
            plain.close();
        }
    }
}
