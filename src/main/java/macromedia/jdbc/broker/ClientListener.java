/*
 * Accepts client connections on the configured port and hands each socket to a ClientSideThread
 * running on a thread pool. Handler objects are reused: each handler calls recycleHandler when it
 * finishes, and run takes the most recently returned handler before it would create a new one.
 * When accepting fails, run closes the socket, sets the broker state to SHUTTING_DOWN and signals
 * the broker's serverSession, which also ends the broker's monitor loop.
 */
package macromedia.jdbc.broker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import macromedia.jdbc.broker.utilities.BrokerLogger;

/**
 * <p>Title: BrokerClientListener</p>
 *
 * <p>Description: Listener for incoming connection requests</p>
 *
 */

public class ClientListener implements Runnable {
    Broker broker;
    Logger logger;
    int port;
    ExecutorService executor;
    BrokerLogger logHelper;

    /**
     * Idle handlers ready for reuse, capped at ten by recycleHandler. Pool threads add to it while
     * run removes from it.
     */
    List<ClientSideThread> idleHandlers = Collections.synchronizedList(new ArrayList<ClientSideThread>());
    public ClientListener(Broker broker, Logger logger, int port) {
        this.broker = broker;
        this.logger = logger;
        this.port = port;
        // minimum 10 threads, upper bound 500, idle time-out 30 sec

        executor = new ThreadPoolExecutor(10, 500, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ClientThreadFactory());
        logHelper = new BrokerLogger(Logger.getLogger(Broker.loggerName));
    }

    /** Connection listener, spawn a ClientSideThread for each incoming connection */
    @Override
    public void run() {
        ServerSocket serverSocket = null;

        boolean running = true;

        try {
            try {
                // A port that cannot be bound ends the listener at once; the finally block still
                // marks the broker as shutting down.
                serverSocket = new ServerSocket(port);
            } catch (IOException e) {
                if (logHelper.isSevereLoggable()) {
                    logHelper.addLine("Could not open Client Listener.  ");
                    logHelper.addLine(e.getMessage() + ".  ");
                    logHelper.addLine("Shut down Client Listener.");
                    logHelper.log(Level.SEVERE, "BrokerClientListener.run");
                }
                return;
            }

            if (logHelper.isFinestLoggable()) {
                logHelper.setTitle("Broker Client Listener Initialized.  ");
                logHelper.addIntProperty("ClientListenerPort", serverSocket.getLocalPort());
                logHelper.log(Level.FINEST, "BrokerClientListener.run");
            }

            // The loop ends only when accept or the code after it throws an IOException.
            while (running) {
                try {
                    Socket acceptedSocket = serverSocket.accept();
                    if (logHelper.isFinestLoggable()) {
                        logHelper.setTitle("Broker Client Listener Initialized.  ");
                        logHelper.addLine("Accept - ");
                        logHelper.addProperty("Remote Client Address", acceptedSocket.getRemoteSocketAddress().toString());
                        logHelper.log(Level.FINEST, "BrokerClientListener.run");
                    }

                    // Size is read and the last element removed in two steps. Only this thread
                    // removes entries, so the index stays valid even if handlers append at the
                    // same time.
                    int idleCount = idleHandlers.size();
                    ClientSideThread servHandler;
                    if (0 < idleCount) {
                        servHandler = idleHandlers.remove(idleCount - 1);
                        servHandler.setSocket(acceptedSocket);
                    } else {
                        servHandler = new ClientSideThread(broker, this, acceptedSocket);
                    }
                    // The pool's SynchronousQueue holds no waiting tasks, so each handler goes
                    // straight to an idle pool thread or a new one, up to 500 threads.
                    executor.execute(servHandler);

                } catch (IOException e) {
                    if (logHelper.isSevereLoggable()) {
                        logHelper.setTitle("Client Listener error.  ");
                        logHelper.addLine(e.getMessage() + ".  ");
                        logHelper.addLine("Shut down Client Listener.");
                        logHelper.log(Level.SEVERE, "BrokerClientListener.run");
                    }
                    running = false;
                }
            }
        } finally {
            if (serverSocket != null) {
                if (logHelper.isFinestLoggable()) {
                    logHelper.setTitle("Client Server Listener closing");
                    logHelper.log(Level.FINEST, "BrokerClientListener.run");
                }
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException e) {

                }
            }
            // The client listener stopping for any reason shuts the whole broker down.
            broker.state = Broker.BrokerState.SHUTTING_DOWN;
            broker.serverSession.signalReady();
        }
    }
    /**
     * Keeps at most ten idle handlers; any returned beyond that are not kept and are left
     * unreferenced.
     */
    void recycleHandler(ClientSideThread handler) {
        if (idleHandlers.size() < 10) {
            idleHandlers.add(handler);
        }
    }

    /**
     * Names pool threads "Client Thread1", "Client Thread2" and so on, counting up from one.
     */
    class ClientThreadFactory implements ThreadFactory {
        int threadCount = 1;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("Client Thread" + threadCount++);
            return t;
        }
    }

}
