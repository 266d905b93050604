/*
 * Serves one client connection: reads one request message, checks that it is a connection request,
 * gets a matching data server from the broker's DataServerMap, and writes back a reply with the
 * server's host and port. One instance can serve several sockets in turn, because ClientListener
 * reuses it through setSocket. run closes the current socket and returns the handler to the
 * listener's idle list on every exit path. Protocol version 1 is the only version that produces a
 * reply.
 */
package macromedia.jdbc.broker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import macromedia.jdbc.broker.utilities.BrokerLogger;
import macromedia.jdbc.broker.utilities.MessageBuffer;
import macromedia.jdbc.broker.utilities.SocketUtils;

/**
 * <p>Title: BrokerClientSideThread</p>
 *
 * <p>Description: Worker thread for servicing incoming connection
 * requests</p>
 *
 */

public class ClientSideThread implements Runnable {
    final String fileSeparator = System.getProperty("file.separator");
    final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;

    ClientListener listener;
    /**
     * Created once per handler and kept when the handler is recycled; it is used both to read the
     * request and to build the reply.
     */
    MessageBuffer messageBuffer;
    Socket socket;
    Broker broker;
    BrokerLogger logHelper;

    public ClientSideThread(Broker broker, ClientListener listener, Socket socket) {
        this.broker = broker;
        this.listener = listener;
        this.messageBuffer = new MessageBuffer();
        this.socket = socket;
        logHelper = new BrokerLogger(Logger.getLogger(Broker.loggerName));
    }

    /**
     * Called by ClientListener before a recycled handler is submitted to the pool again.
     */
    void setSocket(Socket socket) {
        this.socket = socket;
    }

    private void handleConnectionRequest( String uuid, String driverVersion, String driverPath) {

        // Split the driver build string into the driver name and its version.

        String driver = null;

        String version = null;

        // Removes the leading bracketed prefix and everything from " JDBC Driver]" onward, then
        // upper-cases what is left, so it can be compared with the upper-cased STANDALONEDRIVERS
        // names.
        driver = driverVersion.replaceFirst("\\[DataDirect\\]\\[", "").replaceFirst(" JDBC Driver\\].*", "").toUpperCase();
        version = driverVersion.replaceFirst(".*Driver Version: ", "");
        int secondDot = version.indexOf('.', version.indexOf('.') + 1);
        version = version.substring(0, secondDot) + version.substring(version.indexOf('('));
        String dsKey;
        // Drivers not in the standalone list are keyed by the shortened version alone, so
        // different drivers with an equal version map to the same data server.
        if (broker.standaloneDrivers.contains(driver)) {
            // If it is specified as a stand alone driver, we
            // might still receive different versions of the same driver.
            // We only need to start one instance.
            dsKey = driver;
        } else {

            // We just want to key off of the driver version.
            dsKey = version;
        }

        // May block while a new or existing data server initializes. A null serverHost afterwards
        // is logged below as an initialization timeout.
        DataServer ds = broker.activeServers.lookupOrCreate(dsKey, driver, driverPath, logHelper);

        //  Build connection reply
        messageBuffer.writeHeader(BrokerConstants.PROTOCOL_VERSION_ONE, 129);
        // The reply echoes the request's uuid, then host and port. It is built whether or not
        // serverHost is null; only the log level differs.
        messageBuffer.writeString(uuid);

        //  write server host
        messageBuffer.writeString(ds.serverHost);
        //  write server listener
        messageBuffer.writeInt(ds.serverPort);

        if (null == ds.serverHost) {
            if (logHelper.isSevereLoggable()) {
                logHelper.setTitle("Connection Reply message");
                logHelper.addLine("Timeout waiting for Data Server initialization.");
                logHelper.addProperty("UUID", uuid);
                logHelper.addProperty("Server Host", ds.serverHost);
                logHelper.addIntProperty("Server Listener", ds.serverPort);
                logHelper.log(Level.SEVERE, "connectionRequest_ConnectProtocol_V1.run");
            }
        } else {
            if (logHelper.isInfoLoggable()) {
                logHelper.setTitle("Connection Reply message");
                logHelper.addLine("Received Data Server initialization message.");
                logHelper.addProperty("UUID", uuid);
                logHelper.addProperty("Server Host", ds.serverHost);
                logHelper.addIntProperty("Server Listener", ds.serverPort);
                logHelper.log(Level.INFO, "connectionRequest_ConnectProtocol_V1.run");
            }
        }
    }

    /** Retrive and parse connection request */
    @Override
    public void run() {
        int protocolVersion;
        int messageType;
        OutputStream out = null;
        InputStream in = null;

        try {
            out = socket.getOutputStream();
            in = socket.getInputStream();
            // Reads one message from the socket into the buffer; its header supplies the protocol
            // version and the message type.
            messageBuffer.readFrom(in);
            protocolVersion = messageBuffer.getProtocolVersion();

            messageType = messageBuffer.getMessageType();

            // 1 is the ConnectionRequest message type
            if (messageType != 1) {
                if (logHelper.isSevereLoggable()) {
                    logHelper.setTitle("Protocol Error");
                    logHelper.addLine("Incoming message is not of type ConnectionRequest");
                    logHelper.addIntProperty("Message Type", messageType);
                    logHelper.log(Level.SEVERE, "BrokerClientSideThread.run");
                }
                // Returning here still runs the finally block, which closes the socket and
                // recycles the handler.
                return;
            }
            switch (protocolVersion) {
            case BrokerConstants.PROTOCOL_VERSION_ONE:
            {
                // The three strings are read in this order: uuid, driver build string, driver
                // path.
                String uuid = messageBuffer.readString();
                String driver = messageBuffer.readString();
                String driverPath = messageBuffer.readString();

                if (logHelper.isInfoLoggable()) {
                    logHelper.setTitle("Connection Request");
                    logHelper.addProperty("UUID", uuid);
                    logHelper.addProperty("Driver Build", driver);
                    logHelper.addProperty("Driver Path", driverPath);
                    logHelper.log(Level.INFO, "BrokerClientSideThread.run");
                }

                handleConnectionRequest(uuid, driver, driverPath);
                // The reply is sent only for version 1; version 2 and unknown versions close the
                // socket without replying.
                messageBuffer.writeTo(out);
            }
            break;
            case BrokerConstants.PROTOCOL_VERSION_TWO:
            {
                // protocol version 2 is accepted but not handled
            }
            break;
            default:
                if (logHelper.isSevereLoggable()) {
                    logHelper.setTitle("Protocol Error");
                    logHelper.addLine("Incoming message has an invalid protocol version");
                    logHelper.addIntProperty("Protocol Version", protocolVersion);
                    logHelper.log(Level.SEVERE, "BrokerClientSideThread.run");
                }
                break;
            }
        } catch (Exception e) {
            // Any exception, from socket I/O or from parsing in handleConnectionRequest, is logged
            // and ends only this request.
            if (logHelper.isSevereLoggable()) {
                logHelper.setTitle("Communication Error");
                logHelper.addLine("Unable to communicate with Client. ");
                logHelper.addLine(e.getMessage());
                logHelper.addLine("Exit thread.");
                logHelper.log(Level.SEVERE, "BrokerClientSideThread.run");
            }
            return;
        } finally {
            // close this request's socket before the handler can be reused
            SocketUtils.closeAll(this.socket, in, out);
            // recycle ClientSideThread
            listener.recycleHandler(this);
        }
    }
}
