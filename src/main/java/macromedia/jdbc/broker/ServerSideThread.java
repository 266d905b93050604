/*
 * Serves one Data Server connection accepted by ServerListener. It reads heartbeat messages in a
 * loop until the server is told to shut down, sends something unexpected, or the connection fails.
 * The first protocol-one heartbeat carries a server id that is looked up in the WaitNotify
 * registry; the matching DataServer receives the socket and address and moves to RUNNING, and the
 * thread waiting on that WaitNotify is woken. Each protocol-one heartbeat then passes statistics
 * to DataServer.updateStatistics, and a SHUTDOWN result is answered with a shutdown message. On
 * exit the socket and streams are closed and the server's registry and broker entries are removed.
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
 * ServerSideThread is a thread which manages a single connection from a 
 * Data Server.
 */
public class ServerSideThread implements Runnable {

    Socket socket;
    /**
     * One buffer is reused for every message read and for the shutdown reply.
     */
    MessageBuffer reader = new MessageBuffer();
    BrokerLogger log;

    ServerSideThread(Socket socket) {
        this.socket = socket;
        this.log = new BrokerLogger(Logger.getLogger(Broker.loggerName));
        if (log.isFinestLoggable()) {
            log.startMessage("Creating BrokerServerSideThread.  ");
            log.log(Level.FINEST, "BrokerServerSideThread.BrokerServerSideThread");
        }
    }

    @Override
    public void run() {

        DataServer dataServer = null;
        boolean firstHeartbeat = true;
        boolean continueExecution = true;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            while (continueExecution) {
                // Read data off the socket
                reader.readFrom(in);

                int protocolVersion = reader.getProtocolVersion();
                int messageType = reader.getMessageType();

                // Always expecting a response here
                if (messageType != BrokerConstants.MESSAGE_TYPE_RESPONSE) {
                    if (log.isSevereLoggable()) {
                        log.startMessage("Protocol Error");
                        log.appendMessage("Broker expecting Heartbeat message from Data Server.");
                        if (dataServer != null) { 
                            dataServer.logStatistics(log);
                        } else {
                            log.appendMessage("Data Server has not correctly responded and cannot be identified.");
                        }
                        log.addValue("Message Type", messageType);

                        log.log(Level.SEVERE,"BrokerServerSideThread.run");
                    }
                    continueExecution = false;
                    // This break leaves the while loop itself, so the cleanup after the loop runs
                    // with whatever dataServer was found before.
                    break;
                }

                switch (protocolVersion) {
                    case BrokerConstants.PROTOCOL_VERSION_ONE :
                        // Fields are read in a fixed order (id, listener port, in-use count, then
                        // four longs) that must match the order in which the Data Server writes
                        // them.
                        int serverId = reader.readInt();
                        int serverListenerPort = reader.readInt();

                        if (log.isFinestLoggable()) {
                            log.startMessage("Data Server heartbeat.  Received Heartbeat from Data Server.  ");
                            log.addValue("Protocol Version", protocolVersion);
                            log.addValue("Message Type", messageType);
                            log.addValue("Server ID", serverId);
                            log.addValue("Server Listener", serverListenerPort);

                            log.log(Level.FINEST,"BrokerServerSideThread.run");
                        }

                        // first heartbeat.  Retrieve data server from registry
                        if (firstHeartbeat) {
                            if (log.isFinestLoggable()) {
                                log.startMessage("Data Server heartbeat.  First Heartbeat from Data Server.  ");
                                log.log(Level.FINEST, "BrokerServerSideThread.run");
                            }

                            // WaitNotify ids are random positive ints assigned at registration, so
                            // an unknown or already unregistered id finds nothing.
                            WaitNotify matchPoint = WaitNotify.find(serverId);

                            if (matchPoint == null) {
                                if (log.isSevereLoggable()) {
                                    log.startMessage("Protocol Error");
                                    log.appendMessage("Broker expecting Heartbeat contains invalid Server ID.");
                                    log.addValue("Server ID", serverId);
                                    log.appendMessage("Data Server has not correctly responded and cannot be identified.");
                                    log.log(Level.SEVERE, "BrokerServerSideThread.run");
                                }
                                continueExecution = false;
                                // This break only leaves the switch. Because continueExecution is
                                // false the loop ends afterwards, and with dataServer still null
                                // the cleanup after the loop is skipped.
                                break;
                            }

                            // The registry target is cast to DataServer; a target of another type
                            // would throw ClassCastException, which the outer handler catches.
                            dataServer = (DataServer) matchPoint.getTarget();
                            dataServer.socket = socket;
                            // The host comes from the connection's numeric remote address, not
                            // from the message; the message supplies only the listener port.
                            dataServer.serverPort = serverListenerPort;

                            // Regularize server host address
                            dataServer.serverHost = socket.getInetAddress().getHostAddress();

                            // Only STARTING is promoted; a server already in another state keeps
                            // that state.
                            if (dataServer.state == DataServer.ServerState.STARTING)
                                dataServer.state = DataServer.ServerState.RUNNING;

                            // Signal ready
                            matchPoint.signalReady();
                        }

                        // Processs server statistics
                        boolean inUse = 0 < reader.readInt();
                        // The report time becomes startTime on the first heartbeat.
                        long reportTime = reader.readLong();
                        long cpuTime = reader.readLong();
                        long serverWaitTime = reader.readLong();
                        long gcTime = reader.readLong();

                        if (log.isInfoLoggable()) {
                            log.startMessage("Data Server heartbeat. ");
                            log.addString("Server Address",
                                    dataServer.serverHost + ':' + dataServer.serverPort);
                            log.addValue("Database Activity", inUse);
                            log.addString("Report Time", BrokerLogger.formatTime(reportTime));
                            log.addValue("Server CPU Time", cpuTime);
                            log.addValue("Server GC Time", gcTime);
                            log.log(Level.INFO, "BrokerServerSideThread.run");
                        }
                        
                        // Update statistics - may shutdown the server
                        dataServer.updateStatistics(
                                inUse, reportTime, cpuTime, serverWaitTime, gcTime, log);

                        // Send shutdown
                        if (dataServer.state == DataServer.ServerState.SHUTDOWN) {
                            // The reply reuses the read buffer as a header-only shutdown message,
                            // and ending the loop lets the finally block close the connection.
                            reader.writeHeader(
                                    BrokerConstants.PROTOCOL_VERSION_ONE,
                                    BrokerConstants.MESSAGE_TYPE_SHUTDOWN);
                            reader.writeTo(out);
                            continueExecution = false;
                        }

                        break;

                    case BrokerConstants.PROTOCOL_VERSION_TWO :
                        // Protocol-two messages are accepted, but nothing is read or answered, and
                        // the loop moves on to the next message.
                        break;
                    default :
                        if (log.isSevereLoggable()) {
                            log.startMessage("Protocol Error");
                            log.appendMessage("Broker expecting Heartbeat contains unsupported Protocol Version.");
                            log.addValue("Protocol Version", protocolVersion);
                            // firstHeartbeat is false only once dataServer has been set, so
                            // statistics are logged only when a server is known.
                            if (!firstHeartbeat) {
                                dataServer.logStatistics(log);
                            } else {
                                log.appendMessage("Data Server has not correctly responded and cannot be identified.");
                            }

                           log.log(Level.SEVERE,"BrokerServerSideThread.run");
                       }
                        continueExecution = false;
                }

                // Cleared once the registry lookup has found the server, so it runs only once per
                // connection.
                firstHeartbeat = dataServer == null;
            }
        } catch (Exception e) {
            // Any exception, including read and write failures, ends the thread and is logged at
            // INFO rather than SEVERE.
            if (log.isInfoLoggable()) {
               log.startMessage("Error communicating with Data Server");
               log.appendMessage(e.getMessage());
               if (dataServer != null) {
                   dataServer.logStatistics(log);
               }
               log.log(Level.INFO, "BrokerServerSideThread.run");
            }
        }
        
        finally {
            // Clean up
            SocketUtils.closeAll(socket, in, out);
        }

        // Reached after any exit from the loop, whether normal or by exception.
        if (log.isInfoLoggable()) {
           log.startMessage("Data Server thread shutting down");
           if (dataServer != null) {
               dataServer.logStatistics(log);
           }
           log.log(Level.INFO, "BrokerServerSideThread.run");
        }

        // Clean up
        if (dataServer != null) {
            // Drops the registry entry under dataServer.serverId, so that id no longer matches a
            // later connection.
            WaitNotify.unregister(dataServer.serverId);
            // A server that ends unasked leaves the broker's lists too, so the next request for its
            // key starts a new one.
            if (dataServer.state == DataServer.ServerState.RUNNING) {
                dataServer.broker.activeServers.remove(dataServer.lookupKey);
            }
            // Runs whatever the state, which covers an aging server whose connection ended before
            // it went idle.
            dataServer.broker.agingServers.remove(dataServer);
        }
    }
}
