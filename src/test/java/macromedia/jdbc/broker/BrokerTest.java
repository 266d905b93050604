/*
 * Drives the broker's whole life from outside: starting with good and bad configurations, routing
 * requests to Data Servers by driver build, shutting down an idle Data Server and the broker
 * ending itself. Each configuration goes as text to BrokerProcesses.start. Results are read from
 * the returned process, its log and the addresses that requests return.
 */
package macromedia.jdbc.broker;

import static macromedia.jdbc.broker.BrokerProcesses.BUILD;
import static macromedia.jdbc.broker.BrokerProcesses.JAR;
import static macromedia.jdbc.broker.BrokerProcesses.awaitClosed;
import static macromedia.jdbc.broker.BrokerProcesses.build;
import static macromedia.jdbc.broker.BrokerProcesses.listening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;

/** Start, requests, heartbeats and the idle end, each through Broker.main in its own process. */
public class BrokerTest {
    @Rule
    public BrokerProcesses brokers = new BrokerProcesses();

    @Test
    public void startOpensBothListenersOrRefusesABadConfiguration() throws Exception {
        // Three brokers start side by side. The good one must keep both listeners open and stay
        // alive. An unknown Usage value and port 65536, one past the highest TCP port, must each
        // end their process within 20 seconds.
        BrokerProcesses.Run good = brokers.start("");
        BrokerProcesses.Run badUsage = brokers.start("Usage=SOMETIMES\n");
        BrokerProcesses.Run badPort = brokers.start("ServerListenerPort=65536\n");
        good.connect(good.clientPort).close();
        good.connect(good.serverPort).close();
        assertTrue(good.process.isAlive());
        assertTrue(badUsage.process.waitFor(20, TimeUnit.SECONDS));
        // (?s) lets .* cross line breaks, so the expected lines can sit anywhere in the log.
        assertTrue(badUsage.log().matches("(?s).*SEVERE: Configuration\nUSAGE: SOMETIMES\nInvalid value for Usage option.*"));
        assertTrue(badPort.process.waitFor(20, TimeUnit.SECONDS));
        assertTrue(badPort.log().matches("(?s).*SEVERE: Configuration\n.*Server Listener Port number out of range.*"));
    }

    @Test
    public void requestsOfOneVersionShareADataServer() throws Exception {
        // other jars beside the driver jar go on the Data Server's classpath too
        File lib = brokers.newFolder("lib");
        // The same jar is copied twice into lib: once under the name the requests use, and once as
        // another jar beside it.
        String jar = new File(lib, "driver.jar").getPath();
        Files.copy(new File(JAR).toPath(), new File(jar).toPath());
        Files.copy(new File(JAR).toPath(), new File(lib, "other.jar").toPath());
        BrokerProcesses.Run broker = brokers.start("");
        InetSocketAddress first = broker.request(BUILD, jar);
        // A second Sample build must reuse the first server, while a 6.1.0 build gets a different
        // one. Both servers must be listening.
        InetSocketAddress again = broker.request(build("Sample", "6.0.2.000007 (B0001)"), jar);
        InetSocketAddress other = broker.request(build("Sample", "6.1.0.000001 (B0002)"), jar);
        assertEquals(first, again);
        assertNotEquals(first, other);
        assertTrue(listening(first));
        assertTrue(listening(other));
    }

    @Test
    public void idleDataServerIsShutDown() throws Exception {
        // A server inactivity timeout of 1 lets the new Data Server be shut down soon after it
        // starts. awaitClosed waits for its listener to go away before the log is checked.
        BrokerProcesses.Run broker = brokers.start("ServerInactivityTimeout=1\n");
        InetSocketAddress server = broker.request(BUILD, JAR);
        assertTrue(listening(server));
        awaitClosed(server);
        assertTrue(broker.log().contains("Data Server had no active connections for the timeout period"));
    }

    @Test
    public void brokerWithNoDataServerEndsItself() throws Exception {
        // No request is ever made, so there is no Data Server. A broker timeout of 1 must end the
        // process by itself within 40 seconds, with exit code 0.
        BrokerProcesses.Run broker = brokers.start("BrokerInactivityTimeout=1\n");
        assertTrue(broker.process.waitFor(40, TimeUnit.SECONDS));
        assertEquals(0, broker.process.exitValue());
        assertTrue(broker.log().contains("Shutdown the Broker"));
    }
}
