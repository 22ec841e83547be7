package obnonex.events;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The security events of the agent core waiting for delivery. The core hands them over through
 * {@link #cefEvent}, the common events capability. The buffer is bounded: when it is full the
 * newest event is dropped and counted. Once stopped (the console deleted the node) events are
 * no longer kept.
 */
public final class HostEvents {

    public static final int DEFAULT_CAPACITY = 10000;

    private static final HostEvents INSTANCE = new HostEvents(DEFAULT_CAPACITY);

    private final int capacity;
    private final LinkedList<SecurityEvent> events = new LinkedList<SecurityEvent>();
    private long dropped;
    private boolean collecting = true;

    public HostEvents(int capacity) {
        this.capacity = capacity;
    }

    /**
     * The events of this JVM.
     */
    public static HostEvents getInstance() {
        return INSTANCE;
    }

    /**
     * Takes one event of the agent core.
     *
     * @param message the CEF line
     * @param agentId the node id, or null when the core does not know it
     * @param headers product, version, rule, event type and severity
     * @param extensions extension name and value pairs
     */
    public synchronized void cefEvent(String message, String agentId, String[] headers, String[][] extensions) {
        if (!collecting) {
            return;
        }
        if (events.size() >= capacity) {
            dropped++;
            return;
        }
        events.add(new SecurityEvent(System.currentTimeMillis(), message, agentId, headers, extensions));
    }

    public synchronized EventBufferUsage getEventsBufferUsage() {
        return new EventBufferUsage(capacity, events.size(), dropped);
    }

    /**
     * The oldest events, at most count of them, left in the buffer.
     */
    synchronized List<SecurityEvent> peek(int count) {
        return new ArrayList<SecurityEvent>(events.subList(0, Math.min(count, events.size())));
    }

    /**
     * Removes the oldest count events, once they are delivered.
     */
    synchronized void remove(int count) {
        for (int i = 0; i < count && !events.isEmpty(); i++) {
            events.removeFirst();
        }
    }

    /**
     * Drops the buffered events and keeps no new ones.
     */
    public synchronized void stopCollecting() {
        collecting = false;
        events.clear();
    }
}
