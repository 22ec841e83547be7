/*
 * Adapts a guest ThreadFactory to the host's ThreadFactoryGuestAccessor: newThread asks the guest
 * factory for a Thread and returns that thread's attached ThreadBackend.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.ThreadFactory;

import valvirel.host.lang.ThreadBackend;
import valvirel.host.nio.channels.ThreadFactoryGuestAccessor;

@Inaccessible
public class ThreadFactoryGuestAccessorImpl extends ThreadFactoryGuestAccessor {

    private ThreadFactory guestFactory;

    protected ThreadFactoryGuestAccessorImpl(ThreadFactory factory) {
        guestFactory = factory;
    }

    public ThreadBackend newThread(Runnable r) {
        Thread newThread = guestFactory.newThread(r);
        // A factory that declines to create a thread yields null, which is passed on rather than
        // turned into an exception.
        if (newThread == null) {
            return null;
        }
        return PrivilegedAccessor.getBackend(newThread);
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static ThreadBackend getBackend(Thread thread) {
            // Reads Thread's attachedBackend field directly.
            return thread.attachedBackend;
        }
    }
}
