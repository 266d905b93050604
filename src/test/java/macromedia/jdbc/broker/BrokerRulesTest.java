/*
 * Checks, through brokers started by the BrokerProcesses rule with a configuration text each, how
 * the broker picks, ages and replaces Data Servers, and how it treats bad requests and busy ports.
 * Each test sends connection requests naming a driver build string and a driver jar, then compares
 * the Data Server addresses returned. Two equal addresses mean the two requests went to the same
 * server. Whether a server still runs is judged by listening and awaitClosed on its address.
 */
package macromedia.jdbc.broker;

import static macromedia.jdbc.broker.BrokerProcesses.BUILD;
import static macromedia.jdbc.broker.BrokerProcesses.JAR;
import static macromedia.jdbc.broker.BrokerProcesses.awaitClosed;
import static macromedia.jdbc.broker.BrokerProcesses.build;
import static macromedia.jdbc.broker.BrokerProcesses.listening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;

/** The rules that the broker's start, requests and heartbeats rest on. */
public class BrokerRulesTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own BrokerProcesses
     * rule and its own set of brokers.
     */
    @Rule
    public BrokerProcesses brokers = new BrokerProcesses();

    @Test
    public void standaloneDriversAreKeyedByDriverName() throws Exception {
        // Sample and Lone are listed as standalone drivers. A Sample build with another version
        // must still get the first server. Other, not listed, must get a server of its own.
        BrokerProcesses.Run broker = brokers.start("StandaloneDrivers=Sample, Lone\n");
        InetSocketAddress sample = broker.request(BUILD, JAR);
        assertEquals(sample, broker.request(build("Sample", "7.1.0.000001 (B0003)"), JAR));
        assertNotEquals(sample, broker.request(build("Other", "6.0.0.000001 (B0001)"), JAR));
    }

    @Test
    public void serverAtMaxConnectionsAgesAndTheNextRequestStartsANewOne() throws Exception {
        // With a limit of two, the first two requests share one server. The third finds that
        // server at its limit and gets a new one. The old server must then close while the new one
        // keeps listening.
        BrokerProcesses.Run broker = brokers.start("MaxConnectionsPerServer=2\n");
        InetSocketAddress aging = broker.request(BUILD, JAR);
        assertEquals(aging, broker.request(BUILD, JAR));
        InetSocketAddress next = broker.request(BUILD, JAR);
        assertNotEquals(aging, next);
        awaitClosed(aging);
        assertTrue(listening(next));
    }

    @Test
    public void badRequestsGetNoReplyAndTheBrokerKeepsServing() throws Exception {
        BrokerProcesses.Run broker = brokers.start("");
        // The first two arguments are the protocol version and the message type, as in the header
        // written by BrokerClient. The calls send a wrong type, a wrong protocol version and an
        // odd build string, and none of them may get a reply.
        assertNull(broker.send(1, 2, "u1", BUILD, JAR));
        assertNull(broker.send(3, 1, "u2", BUILD, JAR));
        assertNull(broker.send(1, 1, "u3", "Sample driver 6", JAR));
        // The three log lines are checked only for presence, not tied to a particular call.
        String log = broker.log();
        assertTrue(log.contains("Incoming message is not of type ConnectionRequest"));
        assertTrue(log.contains("Incoming message has an invalid protocol version"));
        assertTrue(log.contains("Unable to communicate with Client"));
        // A normal request after the bad ones must still be served.
        assertTrue(listening(broker.request(BUILD, JAR)));
    }

    @Test
    public void eleventhRequestIsServed() throws Exception {
        // With a limit of 100, the first request and the ten after it, eleven in all, must all
        // return the same server.
        BrokerProcesses.Run broker = brokers.start("MaxConnectionsPerServer=100\n");
        InetSocketAddress server = broker.request(BUILD, JAR);
        for (int i = 2; i <= 11; i++) {
            assertEquals(server, broker.request(BUILD, JAR));
        }
    }

    @Test
    public void aListenerPortInUseEndsTheBroker() throws Exception {
        // Port 0 lets the system pick a free port, and this socket keeps it busy for both brokers.
        ServerSocket busy = new ServerSocket(0);
        try {
            // One broker gets the busy port as its client listener and the other as its server
            // listener. Each must exit within 30 seconds instead of running on.
            BrokerProcesses.Run client = brokers.start("ClientListenerPort=" + busy.getLocalPort() + "\n");
            BrokerProcesses.Run server = brokers.start("ServerListenerPort=" + busy.getLocalPort() + "\n");
            assertTrue(client.process.waitFor(30, TimeUnit.SECONDS));
            assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            busy.close();
        }
    }

    @Test
    public void aDriverJarNamedWithoutItsFolderStartsADataServer() throws Exception {
        File folder = new File(JAR).getParentFile();
        // The broker runs with the jar's folder as its working directory, so the bare file name
        // from getName can resolve there and must still start a listening Data Server.
        BrokerProcesses.Run broker = brokers.start("", new ProcessBuilder().directory(folder));
        assertTrue(listening(broker.request(BUILD, new File(JAR).getName())));
    }

    @Test
    public void aDataServerConnectedOverIpv6IsRepliedWithItsWholeAddress() throws Exception {
        // A hosts file maps localhost only to ::1. The file reaches the broker's JVM through
        // JAVA_TOOL_OPTIONS and jdk.net.hosts.file, so localhost resolves to IPv6 alone.
        File hosts = brokers.newFile("hosts");
        Files.write(hosts.toPath(), "::1 localhost\n".getBytes("UTF-8"));
        ProcessBuilder pb = new ProcessBuilder();
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Djdk.net.hosts.file=" + hosts);
        InetSocketAddress server = brokers.start("", pb).request(BUILD, JAR);
        // getHostString returns the literal host from the reply, and it must be the full
        // uncompressed form of ::1.
        assertEquals("0:0:0:0:0:0:0:1", server.getHostString());
    }

    @Test
    public void aDataServerThatDiesIsReplacedOnTheNextRequest() throws Exception {
        BrokerProcesses.Run broker = brokers.start("");
        InetSocketAddress dead = broker.request(BUILD, JAR);
        // pkill -f matches against whole command lines, and the Data Server's command line carries
        // brokeraddr with this broker's server port. The trailing space keeps port 4000 from also
        // matching 40001.
        new ProcessBuilder("pkill", "-f", "brokeraddr localhost:" + broker.serverPort + " ").start().waitFor();
        awaitClosed(dead);
        // The pause gives the broker time to see that the server's connection has closed. After
        // it, the next request must get a new server that is listening.
        Thread.sleep(500);
        assertTrue(listening(broker.request(BUILD, JAR)));
    }
}
