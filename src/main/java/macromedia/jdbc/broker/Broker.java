/*
 * Reads broker.config from the directory named by the DDBROKER_DIR environment variable, then runs
 * two listener threads and a monitor loop. The monitor loop shuts the process down once no data
 * servers have existed for the configured inactivity time. main builds a Broker and calls run,
 * which calls loadConfig first; nothing else starts unless loadConfig returns true, and
 * activeServers and standaloneDrivers are filled there before either listener can use them. The
 * state field is shared: the monitor loop runs while it is RUNNING, and either that loop or the
 * client listener's exit sets it to SHUTTING_DOWN. After the loop ends, run stops the client
 * executor and interrupts both listener threads, and main exits the JVM.
 */
package macromedia.jdbc.broker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import macromedia.jdbc.broker.utilities.BrokerLogger;
import macromedia.jdbc.oracle.util.FileUtils;

/**
 * <p>Title: Broker main class</p>
 * <p>Description: configuration and process monitoring</p>
 */



public class Broker {
    /**
     * Appended to brokerDir when missing, so file names concatenated onto brokerDir resolve inside
     * that directory.
     */
    final String fileSeparator = System.getProperty("file.separator");
    String brokerDir;

    /**
     * -1 means not configured; loadConfig fails if either listener port is still -1 after the
     * whole file has been read.
     */
    int clientListenerPort = -1;

    int serverListenerPort = -1;

    int maxConnectionsPerServer = 5;

    /**
     * Passed unchanged to each started data server as its --brokerheartbeat argument; loadConfig
     * does no unit conversion on it.
     */
    int heartbeatInterval = 30;

    /**
     * Kept in the units written in the file; unlike the broker and initialization timeouts,
     * loadConfig does not multiply it by 1000.
     */
    int serverInactivityTimeout = 300;

    /**
     * Milliseconds: the default 60000 is one minute, and a configured value of 120 becomes 120000.
     * The monitor loop in run compares idle time against it.
     */
    int brokerInactivityTimeout = 60000;

    /**
     * Static and in milliseconds; a config value of 30 is stored as 30000.
     */
    static int serverInitializationTimeout = 30000;


    /**
     * Time in milliseconds when the monitor loop first saw no active or aging servers; 0 means the
     * broker is not currently idle.
     */
    long idleSince;
    /**
     * Created only at the end of a successful loadConfig, so it stays null when configuration
     * fails.
     */
    DataServerMap activeServers;
    /**
     * Its size is added to the active server count when the monitor loop decides whether the
     * broker is idle.
     */
    List<DataServer> agingServers;

    File configFile;
    Broker.BrokerState state;
    /**
     * Signalled by the client listener when it stops, right after it sets state to SHUTTING_DOWN.
     */
    WaitNotify serverSession;

    /**
     * Names from STANDALONEDRIVERS, upper-cased and trimmed. A client request whose driver name is
     * in this list is keyed by that name instead of by version, so all versions of that driver
     * share one data server.
     */
    List<String> standaloneDrivers;

    public enum BrokerState {
        STARTING,
        RUNNING,
        SHUTTING_DOWN
    };


    /**
     * Value of the Usage configuration option
     */
    BrokerConstants.ConnectionType usage = null;

    /**
     * The name of the logging properties file
     */
    private String loggingConfigName = "ddbrokerlogging.properties";

    /**
     * Logger name shared by the listeners and client handlers, which each wrap it in their own
     * BrokerLogger helper.
     */
    public static String loggerName = "datadirect.cloud.broker";
    static final Logger logger = Logger.getLogger(loggerName);

    BrokerLogger logHelper;



    /** Default Constructor */
    Broker () {
        // Only sets up empty containers and the logging helper; configuration is read later by
        // loadConfig, called from run.
        state = BrokerState.STARTING;
        serverSession = new WaitNotify(this);
        agingServers = Collections.synchronizedList(new ArrayList<DataServer>());
        standaloneDrivers = new ArrayList<String>();
        logHelper = new BrokerLogger(logger);
    }

    /** Load configuration */
    private boolean loadConfig() {
        BufferedReader br = null;
        String token = null;

        // Stays null when the file has no STANDALONEDRIVERS line, which leaves standaloneDrivers
        // empty.
        String [] sdrivernames = null;

        // Without DDBROKER_DIR the method returns false before logging is set up, so run starts
        // nothing and main exits.
        brokerDir = System.getenv("DDBROKER_DIR");
        if (brokerDir == null) {
            return false;
        }

        if (! brokerDir.endsWith(fileSeparator)) {
            brokerDir += fileSeparator;
        }

        // A failure while loading the logging properties is swallowed, so the broker still starts
        // with whatever logging configuration is already in effect.
        try {
            initializeLogging();
        } catch (Exception initException) {
        }

        if (logHelper.isInfoLoggable()) {
            logHelper.setTitle("Configuration");
            logHelper.addProperty("Process", ManagementFactory.getRuntimeMXBean().getName());
            logHelper.addProperty("Broker Directory", brokerDir);
            logHelper.log(Level.INFO, "Broker.Initialize");
        }

        // The configuration file must be named broker.config inside brokerDir.
        configFile = FileUtils.getFile(brokerDir + "broker.config");

        try {
            br = new BufferedReader(new FileReader(configFile));

            while (null != (token = br.readLine())) {
                token = token.trim();
                // Options are matched by prefix on the upper-cased line, so option names are
                // case-insensitive. Every value taken from ucToken is upper-cased too. The value
                // is the text after the first "="; if a line has no "=", indexOf gives -1 and
                // substring(0) returns the whole line.
                String ucToken = token.toUpperCase();

                // Each comma-separated name is trimmed later, when it is copied into
                // standaloneDrivers after all checks pass.
                if (ucToken.startsWith("STANDALONEDRIVERS")) {
                    sdrivernames = ucToken.substring(ucToken.indexOf("=") + 1).trim().split(",");
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addArrayProperty("STANDALONEDRIVERS",sdrivernames );
                    }
                } else if (ucToken.startsWith("USAGE")) {
                    token= ucToken.substring(ucToken.indexOf("=") + 1).trim();

                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("USAGE", token);
                    }

                    // Only three values are accepted, compared against the upper-cased option
                    // text; any other USAGE value fails the whole configuration.
                    if(token.equals(BrokerConstants.ConnectionType.Connect.getValue())) {
                        usage = BrokerConstants.ConnectionType.Connect;
                    } else if (token.equals(BrokerConstants.ConnectionType.D2C.getValue())) {
                        usage = BrokerConstants.ConnectionType.D2C;
                    } else if (token.equals(BrokerConstants.ConnectionType.Mustang.getValue())) {
                        usage = BrokerConstants.ConnectionType.Mustang;
                    } else {
                        if ( logHelper.isSevereLoggable()) {
                            logHelper.setTitle("Configuration");
                            logHelper.addProperty("USAGE", token);
                            logHelper.addLine("Invalid value for Usage option");
                            logHelper.log(Level.SEVERE, "Broker.Initialize");
                    }
                    return false;
                   }
                } else if (ucToken.startsWith("MAXCONNECTIONSPERSERVER")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("MAXCONNECTIONSPERSERVER", value);
                    }
                    // A non-numeric value throws NumberFormatException, caught below, which logs
                    // the line and fails loading.
                    maxConnectionsPerServer = Integer.parseInt(value);
                } else if (ucToken.startsWith("SERVERINACTIVITYTIMEOUT")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("SERVERINACTIVITYTIMEOUT", value);
                    }
                    serverInactivityTimeout = Integer.parseInt(value);
                } else if (ucToken.startsWith("SERVERINITIALIZATIONTIMEOUT")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("SERVERINITIALIZATIONTIMEOUT", value);
                    }
                    // Convert to milliseconds
                    serverInitializationTimeout = Integer.parseInt(value) * 1000;
                } else if (ucToken.startsWith("BROKERINACTIVITYTIMEOUT")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("BROKERINACTIVITYTIMEOUT", value);
                    }
                    // Convert to milliseconds
                    brokerInactivityTimeout = Integer.parseInt(value) * 1000;
                } else if (ucToken.startsWith("HEARTBEATINTERVAL")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("HEARTBEATINTERVAL", value);
                    }
                    heartbeatInterval= Integer.parseInt(value);
                } else if (ucToken.startsWith("CLIENTLISTENERPORT")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("CLIENTLISTENERPORT", value);
                    }
                    clientListenerPort = Integer.parseInt(value);
                    // A port number above 65535 fails the configuration at once, and the rest of
                    // the file is not read.
                    if (clientListenerPort > 65535) {
                        if (logHelper.isSevereLoggable()) {
                            logHelper.setTitle("Configuration");
                            logHelper.addProperty("CLIENTLISTENERPORT", value);
                            logHelper.addLine("Client Listener Port number out of range");
                            logHelper.log(Level.SEVERE, "Broker.Initialize");
                        }
                        return false;
                    }
                } else if (ucToken.startsWith("SERVERLISTENERPORT")) {
                    String value = ucToken.substring(ucToken.indexOf("=") + 1).trim();
                    if (logHelper.isConfigLoggable()) {
                        logHelper.addProperty("SERVERLISTENERPORT", value);
                    }
                    serverListenerPort = Integer.parseInt(value);
                    if (serverListenerPort > 65535) {
                        if (logHelper.isSevereLoggable()) {
                            logHelper.setTitle("Configuration");
                            logHelper.addProperty("SERVERLISTENERPORT", value);
                            logHelper.addLine("Server Listener Port number out of range");
                            logHelper.log(Level.SEVERE, "Broker.Initialize");
                        }
                        return false;
                    }
                } else if (ucToken.startsWith("BROKERJARPATH")) {
                    // The BROKERJARPATH option is ignored.

                } else if (token.length() <= 0 || token.startsWith("//") || token.startsWith("#")) {
                    // blank lines and comment lines are skipped
                } else {
                    // if we are here it is a property we dont know about
                    logHelper.addLine(token + " - Unknown Broker configuration option");
                }
            }
            // Writes out, as one INFO record, the properties and unknown-option lines collected
            // during the loop.
            if (logHelper.isConfigLoggable()) {
                logHelper.log(Level.INFO, "Broker.Initialize");
            }
        } catch  (FileNotFoundException e) {
            if ( logHelper.isSevereLoggable()) {
                logHelper.setTitle("Configuration");
                logHelper.addLine(configFile.getAbsolutePath() + " not found. ");
                logHelper.addLine(e.getMessage());
                logHelper.log(Level.SEVERE, "Broker.Initialize");
            }
            return false;
        } catch (IOException e) {
            if ( logHelper.isSevereLoggable()) {
                logHelper.setTitle("Configuration");
                logHelper.addLine("Error reading broker.config file. ");
                logHelper.addLine(e.getMessage());
                logHelper.log(Level.SEVERE, "Broker.Initialize");
            }
            return false;
        } catch (NumberFormatException e) {
            if ( logHelper.isSevereLoggable()) {
                logHelper.setTitle("Configuration");
                logHelper.addLine("Invalid number value. ");
                // For numeric options token still holds the trimmed original line, so the log
                // shows exactly which line failed to parse.
                logHelper.addLine(token);
                logHelper.log(Level.SEVERE, "Broker.Initialize");
            }
            return false;
        } finally {
            // The reader is closed on every path, including each early return false inside the try
            // block.
            if (br != null) {
                try { br.close();} catch (IOException e){

                }
            }
        }

        // Required settings are checked only after the whole file has been read: USAGE and both
        // listener ports; any missing one fails loading.
        if (usage == null) {
            if ( logHelper.isSevereLoggable()) {
                logHelper.setTitle("Configuration");
                logHelper.addLine("Usage option not specified in  " + configFile.getAbsolutePath() + ". ");
                logHelper.log(Level.SEVERE, "Broker.Initialize");
            }
            return false;
        }
        if (clientListenerPort == -1) {
            if ( logHelper.isSevereLoggable()) {
                logHelper.setTitle("Configuration");
                logHelper.addLine("ClientListenerPort not specified in " + configFile.getAbsolutePath() + ". ");
                logHelper.log(Level.SEVERE, "Broker.Initialize");
            }
            return false;
        }

        if (serverListenerPort == -1) {
            if ( logHelper.isSevereLoggable()) {
                logHelper.setTitle("Configuration");
                logHelper.addLine("ServerListenerPort not specified in " + configFile.getAbsolutePath() + ". ");
                logHelper.log(Level.SEVERE, "Broker.Initialize");
            }
            return false;
        }



        // Names are copied only after every check has passed, so a failed load leaves
        // standaloneDrivers empty.
        if (sdrivernames != null) {
            for (int i = 0; i < sdrivernames.length; i++)
                standaloneDrivers.add(sdrivernames[i].trim());
        }
        // Created before state becomes RUNNING, so the map exists before either listener starts
        // and before the monitor loop reads its size.
        activeServers = new DataServerMap(this);

        state = BrokerState.RUNNING;

        return true;

    }

    /** Main process - start listeners and monitor active Data Servers */
    private void run() {
        // When configuration fails, no thread is started and main exits right away.
        if (loadConfig()) {
            // Each listener runs on its own named thread; run keeps both Thread references so it
            // can interrupt them on shutdown.
            ServerListener serverListener = new ServerListener(this, logger, serverListenerPort);
            Thread serverThread = new Thread(serverListener);
            serverThread.setName("ServerListener");
            serverThread.start();

            ClientListener clientListener = new ClientListener( this, logger, clientListenerPort);
            Thread clientThread = new Thread(clientListener);
            clientThread.setName("ClientListener");
            clientThread.start();

            // Polls every ten seconds. The loop ends only when state leaves RUNNING, which this
            // loop or the client listener sets.
            while (state == BrokerState.RUNNING) {
                try {
                    // An interrupt only cuts this wait short; the counts are checked immediately
                    // afterwards.
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                }
                int active = activeServers.size();
                int aging = agingServers.size();
                if (logHelper.isInfoLoggable()) {
                    logHelper.setTitle("Monitoring Data Server Usage. ");
                    logHelper.addLine("Active Data Server count: " + active + ", " + "Aging Data Server count: " + aging);
                    logHelper.log(Level.INFO, "Broker.monitor");
                }
                // Example with the default 60000 ms: the first check that finds zero servers
                // records idleSince, and checks follow every ten seconds. The check ten seconds
                // after it is the first more than 60 seconds later, so shutdown comes about 70
                // seconds into the idle stretch.
                if ((aging + active) == 0) {
                    if (idleSince == 0) {
                        idleSince = System.currentTimeMillis();
                        continue;
                    } else {
                        if ((System.currentTimeMillis() - idleSince) > brokerInactivityTimeout) {
                            if (logHelper.isInfoLoggable()) {
                                logHelper.setTitle("Monitoring Data Server Usage. ");
                                logHelper.addLine("There has been no Data Servers running for " + (brokerInactivityTimeout / 1000) + " seconds. ");
                                logHelper.addLine("Shutdown the Broker");
                                logHelper.log(Level.INFO, "Broker.monitor");
                            }
                            state = BrokerState.SHUTTING_DOWN;
                            continue;
                        }
                        continue;
                    }
                } else {
                    // Any server activity resets the idle clock, so the timeout needs an unbroken
                    // idle stretch.
                    idleSince = 0;
                }

            }
            // shutdown stops the pool from accepting new handlers but does not wait for running
            // ones; System.exit in main ends them.
            clientListener.executor.shutdown();
            serverThread.interrupt();
            clientThread.interrupt();
        }
    }

    /**
     * Initializes logging for Broker, loading the default properties file
     */
    private void initializeLogging() throws Exception {

        // Uses ddbrokerlogging.properties in brokerDir; if that file is absent, the logging
        // configuration is left unchanged.
        File loggingConfig  = FileUtils.getFile(brokerDir + loggingConfigName);

        if (loggingConfig.exists() ) {
            LogManager logManager = LogManager.getLogManager();
            FileInputStream fis = new FileInputStream(loggingConfig);
            try {
                // Read the properties, which will trigger the set up of logger,
                // handlers, etc.
                logManager.readConfiguration(fis);
            } finally {
                fis.close();
            }
        }
    }

    /**
     * System.exit ends the JVM even if listener or client threads are still alive after run
     * returns.
     */
    public static void main(String[] args) {
        Broker broker = new Broker();
        broker.run();

        System.exit(0);
    }

}
