package obnonex.events;

/**
 * How full the buffer of undelivered events is, and how many events it had to drop.
 */
public final class EventBufferUsage {

    private static final EventBufferUsage NONE = new EventBufferUsage(0, 0, 0L);

    private final int capacity;
    private final int used;
    private final long dropped;

    public EventBufferUsage(int capacity, int used, long dropped) {
        this.capacity = capacity;
        this.used = used;
        this.dropped = dropped;
    }

    /**
     * Usage reported when none is known.
     */
    public static EventBufferUsage none() {
        return NONE;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getUsed() {
        return used;
    }

    public long getDropped() {
        return dropped;
    }
}
