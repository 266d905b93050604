package macromedia.cloud.sql;

import java.io.InputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import macromedia.jdbc.broker.utilities.MessageBuffer;

/**
 * Stand-in for the Data Server, the program the broker launches from a driver jar path. It opens
 * its own listener on --port, connects to the broker at --brokeraddr and every --brokerheartbeat
 * seconds sends a heartbeat: --brokerserverid, its listener port, whether a client is connected to
 * its listener now, the time, and this process's CPU, wait and GC times in milliseconds. It exits
 * on the broker's shutdown message or when the broker closes the connection. Other options are
 * ignored. It prints nothing: the broker does not read its output.
 */
public class BrokerServer {
    static final AtomicInteger clients = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = 0;
        String brokerAddr = null;
        int heartbeat = 30;
        int serverId = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--brokeraddr")) {
                brokerAddr = args[i + 1];
            } else if (args[i].equals("--brokerheartbeat")) {
                heartbeat = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--brokerserverid")) {
                serverId = Integer.parseInt(args[i + 1]);
            }
        }
        final ServerSocket listener = new ServerSocket(port);
        Thread accept = new Thread() {
            public void run() {
                try {
                    while (true) {
                        serve(listener.accept());
                    }
                } catch (Exception e) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();

        int colon = brokerAddr.lastIndexOf(':');
        final Socket broker = new Socket(brokerAddr.substring(0, colon),
                Integer.parseInt(brokerAddr.substring(colon + 1)));
        final int id = serverId;
        final long interval = heartbeat * 1000L;
        Thread beat = new Thread() {
            public void run() {
                MessageBuffer msg = new MessageBuffer();
                try {
                    while (true) {
                        heartbeat(msg, id, listener.getLocalPort());
                        msg.writeTo(broker.getOutputStream());
                        Thread.sleep(interval);
                    }
                } catch (Exception e) {
                    System.exit(0);
                }
            }
        };
        beat.setDaemon(true);
        beat.start();

        // Any message type 3, end of stream or error ends the process.
        MessageBuffer in = new MessageBuffer();
        try {
            do {
                in.readFrom(broker.getInputStream());
            } while (in.getMessageType() != 3);
        } catch (Exception e) {
        }
        System.exit(0);
    }

    /** Counts a client as connected until it closes its connection. */
    static void serve(final Socket client) {
        clients.incrementAndGet();
        Thread t = new Thread() {
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    while (in.read() >= 0) {
                    }
                    client.close();
                } catch (Exception e) {
                }
                clients.decrementAndGet();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    static void heartbeat(MessageBuffer msg, int serverId, int port) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        if (threads.isThreadContentionMonitoringSupported()) {
            threads.setThreadContentionMonitoringEnabled(true);
        }
        long wait = 0;
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds())) {
            if (info != null) {
                wait += Math.max(0, info.getWaitedTime()) + Math.max(0, info.getBlockedTime());
            }
        }
        long gc = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            gc += Math.max(0, bean.getCollectionTime());
        }
        long cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory
                .getOperatingSystemMXBean()).getProcessCpuTime() / 1000000;
        msg.writeHeader(1, 2);
        msg.writeInt(serverId);
        msg.writeInt(port);
        msg.writeInt(clients.get() > 0 ? 1 : 0);
        msg.writeLong(System.currentTimeMillis());
        msg.writeLong(cpu);
        msg.writeLong(wait);
        msg.writeLong(gc);
    }
}
