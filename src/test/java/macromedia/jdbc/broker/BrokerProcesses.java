/*
 * A JUnit TemporaryFolder rule. Each start call writes a broker.config into a new subfolder,
 * launches the broker class from target/classes in a child JVM with its output going to
 * broker.log, and records the run so after() can stop it. Tests talk to a child through Run.send
 * and Run.request, which open one socket per message on that run's client port. The static helpers
 * probe a port so a test can wait until a listener has gone.
 */
package macromedia.jdbc.broker;

import java.io.EOFException;
import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import macromedia.jdbc.broker.utilities.MessageBuffer;
import org.junit.Assert;
import org.junit.rules.TemporaryFolder;

/**
 * Starts brokers as users do, Broker.main in its own process with DDBROKER_DIR naming a temporary
 * folder, and ends them (and so their Data Servers) after each test.
 */
public class BrokerProcesses extends TemporaryFolder {
    static final String JAR = new File("target/driver/backend-driver.jar").getAbsolutePath();
    /**
     * build("Sample", "6.0.0.000001 (B0001)") yields "Sample JDBC Driver] Driver Version:
     * 6.0.0.000001 (B0001)".
     */
    static final String BUILD = build("Sample", "6.0.0.000001 (B0001)");

    private final List<Run> runs = new ArrayList<Run>();

    static String build(String driver, String version) {
        return driver + " JDBC Driver] Driver Version: " + version;
    }

    /** Starts a broker whose broker.config holds a working base followed by these lines. */
    Run start(String options) throws Exception {
        return start(options, new ProcessBuilder());
    }

    /** The same, in the working folder and with the environment that pb holds. */
    Run start(String options, ProcessBuilder pb) throws Exception {
        Run run = new Run(newFolder(), options, pb);
        runs.add(run);
        return run;
    }

    @Override
    protected void after() {
        // Every child is destroyed and waited for before super.after() deletes the folders, so
        // each process has exited before its folder is removed. An interrupt is ignored so the
        // remaining runs are still stopped.
        for (Run run : runs) {
            run.process.destroy();
            try {
                run.process.waitFor();
            } catch (InterruptedException e) {
            }
        }
        super.after();
    }

    static boolean listening(InetSocketAddress address) {
        try {
            new Socket(address.getHostString(), address.getPort()).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void awaitClosed(InetSocketAddress address) throws Exception {
        // Polls up to 150 times at 100 ms intervals, about 15 seconds. It then checks once more so
        // that a failure names the address.
        for (int i = 0; i < 150 && listening(address); i++) {
            Thread.sleep(100);
        }
        Assert.assertFalse(address + " still listening", listening(address));
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port. The socket is closed so the broker
        // can bind that port, and getLocalPort still reports the number after close.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    static class Run {
        /**
         * Field initializers run before the constructor body, so both ports are chosen before they
         * are written into the config.
         */
        final int clientPort = freePort();
        final int serverPort = freePort();
        final File log;
        final Process process;

        Run(File dir, String options, ProcessBuilder pb) throws Exception {
            // The options text goes after the base lines, so each test config starts with these
            // four settings.
            String config = "Usage=CONNECT\nClientListenerPort=" + clientPort + "\nServerListenerPort="
                    + serverPort + "\nHeartbeatInterval=1\n" + options;
            Files.write(new File(dir, "broker.config").toPath(), config.getBytes("UTF-8"));
            log = new File(dir, "broker.log");
            // The child uses the same java binary as the test JVM and runs from target/classes,
            // not from the jar named by JAR.
            pb.command(System.getProperty("java.home") + "/bin/java", "-cp",
                    new File("target/classes").getAbsolutePath(), "macromedia.jdbc.broker.Broker");
            pb.environment().put("DDBROKER_DIR", dir.getPath());
            // Error output is merged into standard output, and both go to broker.log, which log()
            // reads back as UTF-8.
            process = pb.redirectErrorStream(true).redirectOutput(log).start();
        }

        String log() throws Exception {
            return new String(Files.readAllBytes(log.toPath()), "UTF-8");
        }

        /** Connects once the broker listens on the port. */
        Socket connect(int port) throws Exception {
            // Refused connections are retried every 100 ms. On the 101st refusal, about ten
            // seconds in, the exception is rethrown.
            for (int i = 0;; i++) {
                try {
                    return new Socket("localhost", port);
                } catch (ConnectException e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        /** Sends one message to the client listener; the reply, or null when the broker closes. */
        MessageBuffer send(int version, int type, String... strings) throws Exception {
            Socket socket = connect(clientPort);
            try {
                // A 20-second read timeout stops a silent broker from hanging the test. A timeout
                // surfaces as an exception, not as null.
                socket.setSoTimeout(20000);
                MessageBuffer message = new MessageBuffer();
                message.writeHeader(version, type);
                for (String s : strings) {
                    message.writeString(s);
                }
                message.writeTo(socket.getOutputStream());
                message.readFrom(socket.getInputStream());
                return message;
            } catch (EOFException e) {
                return null;
            } finally {
                socket.close();
            }
        }

        /** A connection request; the Data Server address from a reply of the right form. */
        InetSocketAddress request(String build, String jar) throws Exception {
            String uuid = UUID.randomUUID().toString();
            MessageBuffer reply = send(1, 1, uuid, build, jar);
            // The reply must be of type 129 and echo the random UUID sent, which ties it to this
            // request. It then carries a host string and an int port, and the address is left
            // unresolved, so no host lookup happens here.
            Assert.assertEquals(129, reply.getMessageType());
            Assert.assertEquals(uuid, reply.readString());
            return InetSocketAddress.createUnresolved(reply.readString(), reply.readInt());
        }
    }
}
