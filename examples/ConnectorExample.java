import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.Connector;
import com.alnolix.de.jcomm.ConnectorCreator;
import com.alnolix.de.jcomm.NetworkInfo;

/**
 * Connects through a connector id (e.g. echoa: or tcpa:localhost:7000),
 * writes a text and prints what comes back.
 */
public class ConnectorExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: ConnectorExample <connector id> <text>");
            ConnectorCreator.usage();
            System.exit(1);
        }
        Connector connector = ConnectorCreator.createConnector(args[0]);
        Connection connection = connector.connect();
        connection.establish();
        connection.write(args[1].getBytes());

        // up to 3 s for the reply, done once 200 ms pass without a new byte
        byte[] reply = new byte[1024];
        int length = connection.read(reply, reply.length, 3000, 200);

        NetworkInfo info = new NetworkInfo();
        connection.getNetworkInfo(info);
        System.out.println("connection: " + connection.getName());
        System.out.println("network:    " + info.getType() + " " + info.getLocalAddress()
                           + " -> " + info.getRemoteAddress());
        System.out.println("reply:      " + new String(reply, 0, length));

        connector.disconnect(connection);
        connector.destroy();
    }
}
