/*
 * Wraps a host AsynchronousChannelGroup created on behalf of guest code and forwards lifecycle
 * queries and shutdown calls to it. The group is built around either a guest executor or a guest
 * thread factory, and each static open method creates it through the default host provider and
 * stores it in a new backend. getChannelGroup then hands that group to other backends, such as the
 * server socket backend, when they open channels in it.
 */
package valvirel.host.nio.channels;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.TimeUnit;

@sylara.unsafe.Inaccessible
public final class AsynchronousChannelGroupBackend {

    /**
     * Set once by the private constructor, and every method below dereferences it.
     */
    private AsynchronousChannelGroup hostGroup;

    /** constructor call from guest-side */
    public static AsynchronousChannelGroupBackend openChannelGroup(
            ExecutorServiceGuestAccessor guestAccessor, int initialSize)
            throws IOException {
        AsynchronousChannelGroup hostGroup;
        // The guest executor is adapted to a host ExecutorService, or passed as null when the
        // accessor is null.
        hostGroup = AsynchronousChannelProvider.provider()
                .openAsynchronousChannelGroup(
                        AsynchronousChannelUtils.getGuestExecutorService(guestAccessor),
                        initialSize);

        return new AsynchronousChannelGroupBackend(hostGroup);
    }

    /** constructor call from guest-side */
    public static AsynchronousChannelGroupBackend openChannelGroup(
            int initialSize, ThreadFactoryGuestAccessor guestAccessor)
            throws IOException {
        AsynchronousChannelGroup hostGroup;
        // Threads for the group come from the guest factory through GuestThreadFactory, which may
        // return null when the guest gives no thread.
        hostGroup = AsynchronousChannelProvider.provider()
                .openAsynchronousChannelGroup(
                        initialSize,
                        new AsynchronousChannelUtils.GuestThreadFactory(guestAccessor));

        return new AsynchronousChannelGroupBackend(hostGroup);
    }

    private AsynchronousChannelGroupBackend(AsynchronousChannelGroup group) {
        this.hostGroup = group;
    }

    public AsynchronousChannelGroup getChannelGroup() {
        return hostGroup;
    }

    public boolean isShutdown() {
        return hostGroup.isShutdown();
    }

    public boolean isTerminated() {
        return hostGroup.isTerminated();
    }

    public void shutdown() {
        // Any throwable from the host group, errors included, is swallowed, so this method never
        // throws.
        try {
            hostGroup.shutdown();
        } catch (Throwable t) { /* ignored */ }
    }

    public void shutdownNow() throws IOException {
        try {
            hostGroup.shutdownNow();
        } catch (Throwable t) {
            // Throwables that are not an IOException, errors included, are wrapped, so the only
            // checked exception callers see is IOException.
            if (!(t instanceof IOException)) {
                t = new IOException(t);
            }
            throw (IOException) t;
        }
    }

    public boolean awaitTermination(long timeInMilliseconds)
            throws InterruptedException {
        // The guest passes milliseconds, so a value of 1500 waits at most one and a half seconds.
        return hostGroup.awaitTermination(timeInMilliseconds,
                TimeUnit.MILLISECONDS);
    }
}
