/*
 * Runs the broker's listener for Data Server callbacks. It opens a server socket on the given
 * port, accepts connections in a loop and hands each socket to a new ServerSideThread on its own
 * thread. The loop ends only when opening or accepting fails. In both cases the finally block
 * closes the socket if it was opened, sets the broker state to SHUTTING_DOWN and signals
 * broker.serverSession so the broker can begin shutdown.
 */
package macromedia.jdbc.broker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import macromedia.jdbc.broker.utilities.BrokerLogger;

/**
 * Listener thread dedicated to awaiting Data Server callbacks on the server listener port.
 */
public class ServerListener implements Runnable {

    Broker broker;
    Logger serverLogger;
    int port;
    BrokerLogger log;
    List<ClientSideThread> clients = Collections.synchronizedList(new ArrayList<ClientSideThread>());

    public ServerListener(Broker broker, Logger logger, int port) {
        this.broker = broker;
        this.serverLogger = logger;
        this.port = port;
        this.log = new BrokerLogger(Logger.getLogger(Broker.loggerName));
    }

    /**
     * Accepts Data Server callbacks until accept fails, then, as when the port cannot be opened,
     * marks the broker as shutting down and wakes serverSession.
     */
    @Override
    public void run() {
        ServerSocket serverListener = null;
        Socket socket = null;

        // Thread counter
        int threadNum = 1;
        Thread thread;

        try {
            try {
                // Bring up the server listener
                serverListener = new ServerSocket(this.port);
            } catch (IOException e) {
                if (log.isSevereLoggable()) {
                    log.appendMessage("Could not open Server Listener.  ");
                    log.appendMessage(e.getMessage() + ".  ");
                    log.appendMessage("Shut down Server Listener.");
                    log.log(Level.SEVERE, "BrokerServerListener.run");
                }
                // This return still passes through the outer finally, so a port that cannot be
                // opened also puts the broker into shutdown.
                return;
            }

            if (log.isFinestLoggable()) {
                log.startMessage("Broker Server Listener Initialized.  ");
                // getLocalPort reports the port actually bound, which differs from the configured
                // one when port is 0 and the system picks a free port.
                log.addValue("ServerListenerPort", serverListener.getLocalPort());
                log.log(Level.FINEST, "BrokerServerListener.run");
            }

            boolean continueExecution = true;

            // Accept connections until disconnected
            while (continueExecution) {
                try {
                    socket = serverListener.accept();
                    if (log.isFinestLoggable()) {
                        log.startMessage("Broker Server Listener Initialized.  ");
                        log.appendMessage("Accept - ");
                        log.addString("Remote Server Address", socket.getRemoteSocketAddress().toString());
                        log.log(Level.FINEST, "BrokerServerListener.run");
                    }

                    // Each Data Server connection gets its own thread, so reading one server's
                    // heartbeats does not hold up accept for the next connection.
                    ServerSideThread serverSide = new ServerSideThread(socket);

                    // Have all of the servers running in separate threads
                    thread = new Thread(serverSide);
                    // Threads are named DataServer Thread1, DataServer Thread2 and so on, counted
                    // per run of this listener.
                    thread.setName("DataServer Thread" + threadNum++);
                    thread.start();
                } catch (IOException er) {
                    if (log.isSevereLoggable()) {
                        log.startMessage("Server Listener error.  ");
                        log.appendMessage(er.getMessage() + ".  ");
                        log.appendMessage("Shut down Server Listener.");
                        log.log(Level.SEVERE, "BrokerServerListener.run");
                    }
                    // Any accept failure, including the socket being closed from another thread,
                    // ends the loop rather than retrying.
                    continueExecution = false;
                }
            }
        } finally {

            if (serverListener != null) {
                try {
                    if (log.isFinestLoggable()) {
                        log.startMessage("Broker Server Listener closing");
                        log.log(Level.FINEST, "BrokerServerListener.run");
                    }
                    serverListener.close();
                } catch (IOException er) {}
            }

            // Set before signalling, so the broker's state already reads SHUTTING_DOWN when
            // serverSession is woken.
            broker.state = Broker.BrokerState.SHUTTING_DOWN;

            // Notify Broker to initiate shutdown
            broker.serverSession.signalReady();
        }
    }

    void addClient(ClientSideThread client) {
        // Once the list holds 10 clients, further ones are dropped without notice.
        if (clients.size() < 10) {
            this.clients.add(client);
        }
    }
}
