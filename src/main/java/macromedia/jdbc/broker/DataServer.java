/*
 * Holds the broker's record of one Data Server: its lookup key, address, socket, process,
 * connection quota, the drivers it serves, its last reported statistics and its lifecycle state.
 * The constructor counts the first connection. incrementConnectionCount counts later ones and,
 * once the quota is reached, moves the server from broker.activeServers to broker.agingServers.
 * updateStatistics runs on each heartbeat and marks a server SHUTDOWN, removing it from the
 * broker's collections, when a running server has been idle too long or an aging server goes idle.
 */
package macromedia.jdbc.broker;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import macromedia.jdbc.broker.utilities.BrokerLogger;

/**
 * DataServer class contains DataServer state maintained by Broker.
 */

public class DataServer {

    // possible server states
    enum ServerState {
        
        /**
         * A new server starts as STARTING. ServerSideThread promotes it to RUNNING on its first
         * heartbeat, incrementConnectionCount moves it to AGING, and updateStatistics sets
         * SHUTDOWN.
         */
        STARTING("STARTING"),
        RUNNING("RUNNING"),
        AGING("AGING"),
        SHUTDOWN("SHUTDOWN");
        
        String name;
        ServerState(String name) {
            this.name = name;
        }
            
        String getName() {
            return name;
        }  
    }

    String lookupKey;
    int serverId;
    String serverHost;
    int serverPort;
    Socket socket;
    Process process;
    /**
     * Counts connections handed to this server, starting at 1 at construction; nothing in this
     * class lowers it.
     */
    int connectionCount;
    int maxConnections;
    /**
     * Wrapped as a synchronized list, so single add and contains calls are atomic; addDriver does
     * not skip duplicates.
     */
    List<String> driversServiced = Collections.synchronizedList(new ArrayList<String>());

    Broker broker;

    boolean inUse;
    long inactiveSince;
    
    /**
     * Stays 0 until the first heartbeat, which is how updateStatistics tells the first report from
     * later ones; a first report time of 0 would leave it looking unstarted.
     */
    long startTime;
    
    // Server statistics
    long cpuTime;
    long serverWaitTime;
    long gcTime;

    ServerState state = ServerState.STARTING;

    DataServer(Broker broker, String key, String driver) {
        this.lookupKey = key;
        this.driversServiced.add(driver);
        connectionCount = 1;
        this.broker = broker;
        // The quota is copied once, so later changes to broker.maxConnectionsPerServer do not
        // affect an existing server.
        maxConnections = broker.maxConnectionsPerServer;
    }

    /**
     * Called once per heartbeat; reportTime is the report time in milliseconds. Example: idle
     * first reported at 10000 and again at 75000 gives 65 seconds, and shutdown needs more than
     * serverInactivityTimeout seconds.
     */
    void updateStatistics(boolean inUse, long reportTime, long cpuTime,
            long serverWaitTime, long gcTime, BrokerLogger log) {

        // Logic for inactive connections
        int inactiveSeconds = 0;
        
        if (startTime != 0) {
            // The Data Server is running
            
            if (inUse) {
                // Reset the inactivity timer
                this.inactiveSince = 0;
            } else {
                // Server is inactive - check for time out
                if (this.inactiveSince == 0) {
                    // The first idle report only starts the clock and leaves inactiveSeconds at 0,
                    // so at least two idle heartbeats are needed before a running server can be
                    // shut down.
                    this.inactiveSince = reportTime;
                } else {
                    // Integer division truncates, so 65999 ms counts as 65 seconds; the timeout
                    // test below is strict.
                    inactiveSeconds = (int)((reportTime - inactiveSince) / 1000);
                }
            }

            if (state == ServerState.RUNNING) {
                // Server management logic
                if (inactiveSeconds > broker.serverInactivityTimeout) {
                    if (log.isInfoLoggable()) {
                        log.startMessage("Data Server had no active connections for the timeout period, shut it down.");
                        logStatistics(log);
                        log.log(Level.INFO, "BrokerDataServer.updateStatistics");
                    }

                    // The SHUTDOWN state set next is what ServerSideThread checks after this call,
                    // to send the shutdown message and end its loop.
                    broker.activeServers.remove(lookupKey);
                    state = ServerState.SHUTDOWN;
                }
            } else if (state == ServerState.AGING && !inUse) {
                // An aging server has already reached its quota, so it is shut down on its first
                // idle heartbeat without waiting for the inactivity timeout.
                if (log.isInfoLoggable()) {
                    log.startMessage("Aging Data Server has no active connection, shut it down.");
                    logStatistics(log);
                    log.log(Level.INFO, "BrokerDataServer.updateStatistics");
                }

                broker.agingServers.remove(this);
                state = ServerState.SHUTDOWN;
            } else {
                if (log.isInfoLoggable()) {
                    log.startMessage("Server statistics.");
                    logStatistics(log);
                    log.log(Level.INFO,"BrokerDataServer.updateStatistics");
                }
            }

            this.inUse = inUse;
        } else {
            // Intial startup
            startTime = reportTime;

            if (log.isInfoLoggable()) {
                log.startMessage("Server statistics.");
                logStatistics(log);
                log.log(Level.INFO,"BrokerDataServer.updateStatistics");
            }
        }

        // Update statistics
        this.inUse = inUse;
        this.cpuTime = cpuTime;
        this.serverWaitTime = serverWaitTime;
        this.gcTime = gcTime;
    }

    boolean containsDriver(String driver) {
        return driversServiced.contains(driver);
    }

    void addDriver(String driver) {
        this.driversServiced.add(driver);
    }

    void incrementConnectionCount(BrokerLogger log) {
        connectionCount++;
        // Example: with a quota of 6, the constructor's count of 1 plus five calls reaches 6 and
        // the server becomes AGING; with a quota of 1 or less, the first call does it.
        if (connectionCount >= maxConnections) {
            broker.activeServers.remove(lookupKey);
            if (log.isInfoLoggable()) {
                log.startMessage("Max allowed connections achieved by Data Server, move server from Active to Aging");
                logStatistics(log);
                log.log(Level.INFO, "BrokerDataServer.incrementConnectionCount");
            }
            state = ServerState.AGING;
            broker.agingServers.add(this);
        }
    }

    /**
     * Only adds fields to a message, so the caller must call startMessage before it and log after
     * it, as the callers in this class do.
     */
    void logStatistics(BrokerLogger log) {
        log.addValue("Server ID", serverId);
        log.addString("Lookup Key", lookupKey);
        log.addString("Server Start", BrokerLogger.formatTime(startTime));
        log.addString("Server Address", serverHost + ':' + serverPort);
        log.addValue("Connections Sent", connectionCount);
        log.addValue("Connections Allowed", maxConnections);
        log.addValue("Server Inuse", inUse);
        log.addString("ServerState", state.getName());
        log.addValue("Drivers Serviced", driversServiced);
    }
}
