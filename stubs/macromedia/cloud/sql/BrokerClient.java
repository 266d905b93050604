package macromedia.cloud.sql;

import java.net.Socket;
import macromedia.jdbc.broker.utilities.MessageBuffer;

/**
 * Stand-in for the JDBC driver's side of a connection request: sends one request (protocol 1,
 * type 1: uuid, driver build string, driver jar path) to the broker's client listener and prints
 * the reply's uuid, Data Server host and port, or exits 1 when no reply comes.
 * Usage: BrokerClient brokerHost clientListenerPort uuid "buildString" driverJarPath
 */
public class BrokerClient {
    public static void main(String[] args) throws Exception {
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        try {
            MessageBuffer msg = new MessageBuffer();
            msg.writeHeader(1, 1);
            msg.writeString(args[2]);
            msg.writeString(args[3]);
            msg.writeString(args[4]);
            msg.writeTo(socket.getOutputStream());
            msg.readFrom(socket.getInputStream());
            System.out.println("uuid=" + msg.readString() + " host=" + msg.readString()
                    + " port=" + msg.readInt());
        } catch (java.io.EOFException e) {
            System.out.println("no reply");
            System.exit(1);
        } finally {
            socket.close();
        }
    }
}
