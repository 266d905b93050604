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

import java.net.InetSocketAddress;
import org.junit.Rule;
import org.junit.Test;

/** The rules the broker's jobs rest on. */
public class BrokerRulesTest {
    @Rule
    public BrokerProcesses brokers = new BrokerProcesses();

    @Test
    public void standaloneDriversAreKeyedByDriverName() throws Exception {
        BrokerProcesses.Run broker = brokers.start("StandaloneDrivers=Sample, Lone\n");
        InetSocketAddress sample = broker.request(BUILD, JAR);
        assertEquals(sample, broker.request(build("Sample", "7.1.0.000001 (B0003)"), JAR));
        assertNotEquals(sample, broker.request(build("Other", "6.0.0.000001 (B0001)"), JAR));
    }

    @Test
    public void serverAtMaxConnectionsAgesAndTheNextRequestStartsANewOne() throws Exception {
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
        assertNull(broker.send(1, 2, "u1", BUILD, JAR));
        assertNull(broker.send(3, 1, "u2", BUILD, JAR));
        assertNull(broker.send(1, 1, "u3", "Sample driver 6", JAR));
        String log = broker.log();
        assertTrue(log.contains("Incoming message is not of type ConnectionRequest"));
        assertTrue(log.contains("Incoming message has an invalid protocol version"));
        assertTrue(log.contains("Unable to communicate with Client"));
        assertTrue(listening(broker.request(BUILD, JAR)));
    }

    @Test
    public void eleventhRequestIsServed() throws Exception {
        BrokerProcesses.Run broker = brokers.start("MaxConnectionsPerServer=100\n");
        InetSocketAddress server = broker.request(BUILD, JAR);
        for (int i = 2; i <= 11; i++) {
            assertEquals(server, broker.request(BUILD, JAR));
        }
    }
}
