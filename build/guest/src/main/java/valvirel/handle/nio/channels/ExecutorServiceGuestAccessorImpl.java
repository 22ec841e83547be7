/*
 * Wraps a guest ExecutorService behind the host-side ExecutorServiceGuestAccessor so that host
 * code can submit tasks, shut the service down, and query or wait for its termination. Instances
 * come only from getGuestAccessor, which returns null for a null service instead of building a
 * wrapper.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import valvirel.host.nio.channels.ExecutorServiceGuestAccessor;

@Inaccessible
public final class ExecutorServiceGuestAccessorImpl extends ExecutorServiceGuestAccessor {
    // FIELDS
    private ExecutorService guestService;

    // CONSTRUCTION
    public static ExecutorServiceGuestAccessorImpl getGuestAccessor(ExecutorService service) {
        if(service == null) {
            return null;
        }
        return new ExecutorServiceGuestAccessorImpl(service);
    }

    private ExecutorServiceGuestAccessorImpl(ExecutorService service) {
        this.guestService = service;
    }

    // PUBLIC METHODS
    @Override
    public void execute(final Runnable command) {
        // Each command is wrapped in a new Runnable, so the guest service receives an object of
        // this class rather than the caller's.
        guestService.execute(new Runnable() {
            @Override
            public void run() {
                command.run();
            }
        });
    }

    @Override
    public void shutdown() {
        // shut down with this class's own privileges
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                guestService.shutdown();
                return null;
            }
        });
    }

    @Override
    public boolean isShutdown() {
        return guestService.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return guestService.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeInMilliseconds) throws InterruptedException {
        // The host passes a plain millisecond count, so the unit is fixed here.
        return guestService.awaitTermination(timeInMilliseconds, TimeUnit.MILLISECONDS);
    }

}
