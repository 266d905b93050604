package macromedia.jdbc.broker;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;
import macromedia.jdbc.broker.utilities.BrokerLogger;

/**
 * Synchronization point to allow threads to share references.
 */
public class WaitNotify {

    private static final SecureRandom idSource = new SecureRandom();
    /**
     * Maps random positive ids to instances; it also serves as the lock for choosing, storing,
     * finding and removing ids.
     */
    private static HashMap<Integer, WaitNotify> registry = new HashMap<Integer, WaitNotify>();

    Integer id;
    Object target;
    boolean ready;

    public WaitNotify(Object target) {
        this.target = target;
        synchronized (registry) {
            // The id is chosen and stored under one lock, so two constructors cannot receive the
            // same id.
            id = nextId();
            registry.put(id, this);
        }
    }

    private synchronized int nextId() {
        synchronized (registry) {
            int candidate;
            do {
                // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, so adding one gives 1 to
                // MAX_VALUE, never zero or negative.
                candidate = idSource.nextInt(Integer.MAX_VALUE) + 1;
            } while (registry.containsKey(candidate));
            return candidate;
        }
    }

    public Integer getId() {
        return id;
    }

    public static WaitNotify find(int id) {
        synchronized (registry) {
            return registry.get(id);
        }
    }

    public static WaitNotify unregister(int id) {
        synchronized (registry) {
            return registry.remove(id);
        }
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Waits in slices of serverInitializationTimeout milliseconds with no overall limit, logging
     * after each slice; the loop re-checks ready after spurious wakeups. An interrupt ends the wait
     * and stays set on the thread. Both this method and signalReady lock on target, so a setTarget
     * call during a wait makes them use different monitors.
     */
    public void waitForReady(BrokerLogger log) {
        synchronized (target) {
            int counter = 0;
            while (!ready) {
                try {
                    target.wait(Broker.serverInitializationTimeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Log how long we have been waiting so far
                if (!ready) {
                    int secs = Broker.serverInitializationTimeout / 1000 * ++counter;
                    if (log.isInfoLoggable()) {
                        log.startMessage("Still waiting (" + secs + " secs) for Data Server initial reply");
                        log.log(Level.INFO, "BrokerWaitNotify.doWait");
                    }
                }
            }
        }
    }

    public void signalReady() {
        synchronized (target) {
            // ready is set under the lock, so a signal that comes before the wait starts is not
            // lost.
            ready = true;
            target.notifyAll();
        }
    }
}
