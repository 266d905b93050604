package macromedia.jdbc.broker;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import macromedia.jdbc.broker.utilities.BrokerLogger;

/**
 *
 * <p>Title: BrokerActiveServerMap</p>
 *
 * <p>Description: Map of the running Connect Servers.</p>
 *
 */

public class DataServerMap {
    private Map<String, DataServer> servers  = new HashMap<String, DataServer>();
    Broker broker;
    JarPathResolver jarResolver = new JarPathResolver();

    public DataServerMap(Broker broker) {
        this.broker = broker;
    }

    /**
     * Look for an existing DataServer that can be used to satisfy this
     * connection request. If such a server is found, the connection count on
     * the server will be incremented. If not, a server will be started.
     *
     * If the server instance is started, this method will wait for the
     * returned initialization message from the data server before returning.
     *
     * If the server instance is found, this method will wait until the data
     * server is marked is initialized before returning.
     */
    public DataServer lookupOrCreate(String key, String driver, String driverPath, BrokerLogger logHelper) {
        DataServer dataServer =null;
        boolean exists = false;
        synchronized (this) {
            dataServer = servers.get(key);
            if (dataServer == null) {
                // We did not find a match, we want to create one atomatically so that we
                // don't temporarily add several servers with the same lookup key to the
                // map.
                dataServer = new DataServer(broker, key, driver);
                // The id is set before the server is put in the map, where other requests find it.
                dataServer.serverId = new WaitNotify(dataServer).getId();
                servers.put(key, dataServer);
            } else {
                exists = true;
            }
        }

        if (!exists) {
            // If this is a new data server, create the Data Server process
            String brokerAddress = "localhost" +
                                   ":" + broker.serverListenerPort;
            if (logHelper.isInfoLoggable()) {
                logHelper.setTitle("Matching Data Server not found, start new Data Server");
                logHelper.addProperty("Lookup Key", key);
                logHelper.addProperty("Driver", driver);
                logHelper.addProperty("Driver Path", driverPath);
                logHelper.log(Level.INFO, "BrokerActiveServerMap.lookupOrCreateDataServer");
            }
            startServer(dataServer, driverPath, brokerAddress, broker.heartbeatInterval, logHelper);
        } else {
            if (dataServer.containsDriver(driver)) {
                if (logHelper.isInfoLoggable()) {
                    logHelper.setTitle("Matching Data Server found");
                    dataServer.logStatistics(logHelper);
                    logHelper.log(Level.INFO, "BrokerActiveServerMap.lookupOrCreateDataServer");
                }
                dataServer.incrementConnectionCount(logHelper);
            } else {
                if (logHelper.isInfoLoggable()) {
                    logHelper.setTitle("Matching Data Server found");
                    dataServer.logStatistics(logHelper);
                    logHelper.addLine("The desired Driver is not been loaded on this Data Server, but this server");
                    logHelper.log(Level.INFO, "BrokerActiveServerMap.lookupOrCreateDataServer");
                }
                dataServer.incrementConnectionCount(logHelper);
            }

            // Wait for server to be ready
            WaitNotify.find(dataServer.serverId).waitForReady(logHelper);
        }
        return dataServer;
    }

    private void startServer(final DataServer ds, final String dpath, final String brokeraddress, final int broker_heartbeat, final BrokerLogger logHelper) {

        WaitNotify ws = WaitNotify.find(ds.serverId);

        final PrivilegedExceptionAction<Process> action = new PrivilegedExceptionAction<Process>() {
                public Process startProcess() throws Exception {
                    Process process = null;

                    Properties sysprops = System.getProperties();
                    String filesep = sysprops.getProperty("file.separator");
                    String java_exe = "java";
                    if (!filesep.equals("/")) {
                        java_exe = "java.exe";
                    }
                    String execpath = sysprops.getProperty("java.home") + filesep + "bin" + filesep + java_exe;
                    File javaExecutable = new File(execpath);
                    if (javaExecutable.getCanonicalPath().equals(execpath) && javaExecutable.exists()) {
                        String classpath = jarResolver.buildClasspath(dpath);
                        ProcessBuilder pb = new ProcessBuilder(execpath,
                                                               "-cp",
                                                               classpath,
                                                               "macromedia.cloud.sql.BrokerServer",
                                                               "--port",
                                                               "0",
                                                               "--brokeraddr",
                                                               brokeraddress,
                                                               "--brokerheartbeat",
                                                               "" + broker_heartbeat,
                                                               "--brokerserverid",
                                                               "" + ds.serverId,
                                                               "--nullerror",
                                                               "true",
                                                               "--nulloutput",
                                                               "true");
                        pb.redirectErrorStream(true);
                        process = pb.start();
                        return process;
                    }
                    logHelper.setTitle("Could not start Data Server");
                    logHelper.addProperty("Lookup Key", ds.lookupKey);
                    logHelper.addProperty("Driver Path", dpath);
                    logHelper.addLine("The java.home property does not represent a valid path to the java executable.");
                    logHelper.log(Level.SEVERE, "BrokerActiveServerMap.startConnectServer");
                    return null;
                }

                @Override
                public Process run() throws Exception { return startProcess(); }
            };

        try {
            ds.process  = AccessController.doPrivileged(action);
        } catch (PrivilegedActionException pae) {
            if (logHelper.isSevereLoggable()) {
                Exception e = pae.getException();
                logHelper.setTitle("Could not start Data Server");
                logHelper.addProperty("Lookup Key", ds.lookupKey);
                logHelper.addProperty("Driver Path", dpath);
                logHelper.addLine(e.getMessage());
                logHelper.log(Level.SEVERE, "BrokerActiveServerMap.startConnectServer");
            }
            return;
        }

        if (logHelper.isInfoLoggable()) {
            logHelper.setTitle("Waiting for Data Server initial reply");
            logHelper.addProperty("Lookup Key", ds.lookupKey);
            logHelper.addProperty("Driver Path", dpath);
            logHelper.log(Level.INFO, "BrokerActiveServerMap.startConnectServer");
        }

        ws.waitForReady(logHelper);
    }

    synchronized void remove(String key) {
        servers.remove(key);
    }

    synchronized int size() {
        return servers.size();
    }
}
