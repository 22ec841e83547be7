package valvirel.host.nio.channels;

import valvirel.host.lang.ThreadBackend;

/**
 * Implemented by the guest class library: makes host threads through a guest ThreadFactory, as the
 * backends of the guest threads it creates.
 */
public abstract class ThreadFactoryGuestAccessor {

    protected ThreadFactoryGuestAccessor() {
    }

    /** The backend of the new guest thread, or null if the factory made none. */
    public abstract ThreadBackend newThread(Runnable r);
}
