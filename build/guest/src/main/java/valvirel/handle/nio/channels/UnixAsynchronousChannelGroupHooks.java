/*
 * Routes lifecycle queries and shutdown calls made on guest channel group objects to the host
 * group backend, and keeps one lazily created default group. Each hook gets the platform hook from
 * the provider hooks, uses it to find the backend attached to the group object, and forwards the
 * call. The provider hooks use the default group when a channel is opened without a group; it is
 * built once, from the default thread pool's executor and size.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

import sun.nio.ch.ThreadPool;

/**
 * Hooks on the sun.nio.ch.AsynchronousChannelGroupImpl class that delegate to the
 * host channel group backend, plus the lazily created default channel group.
 * @see UnixAsynchronousChannelProviderHooks
 */
@Inaccessible
public final class UnixAsynchronousChannelGroupHooks {
    /**
     * Volatile so that a group published by initDefaultGroup under the lock is seen fully by
     * threads taking the unlocked fast path in getDefaultGroup.
     */
    private static volatile AsynchronousChannelGroup defaultChannelGroup;

    /**
     * The field is read once into a local. Only when it is still null does the call fall into the
     * synchronized initializer, so no lock is taken once the group exists.
     */
    static AsynchronousChannelGroup getDefaultGroup() throws IOException {
        AsynchronousChannelGroup result = defaultChannelGroup;
        if (result != null) {
            return result;
        }
        return initDefaultGroup();
    }
    
    /**
     * Re-checks under the class lock so that two threads which both saw null open only one group;
     * the second thread returns the first one's group. If opening throws IOException, the field
     * stays null and the next call tries again.
     */
    private static synchronized AsynchronousChannelGroup initDefaultGroup() throws IOException {
        if (defaultChannelGroup == null) {
            ExecutorService executor = PrivilegedAccessor.getDefaultGroupExecutor();
            int poolSize = PrivilegedAccessor.getDefaultGroupSize();
            // Opens through the system-wide provider, taking the executor and the initial size
            // from the default thread pool.
            defaultChannelGroup = AsynchronousChannelProvider.provider().openAsynchronousChannelGroup(executor, poolSize);
        }
        return defaultChannelGroup;
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/AsynchronousChannelGroupImpl.isShutdown()Z",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
    )
    public static boolean isShutdown(Tag tag, AsynchronousChannelGroup port) {
        // The answer comes from the backend alone; the group object is used only as the key for
        // getBackendFromPort on the platform hook.
        AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(port);
        return backend.isShutdown();
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/AsynchronousChannelGroupImpl.isTerminated()Z",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isTerminated(Tag tag, AsynchronousChannelGroup port) {
        AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(port);
        return backend.isTerminated();
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdown()V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void shutdown(Tag tag, AsynchronousChannelGroup port) {
        AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(port);
        backend.shutdown();
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdownNow()V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void shutdownNow(Tag tag, AsynchronousChannelGroup port) throws IOException {
        AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(port);
        // Any IOException from the backend reaches the caller unchanged.
        backend.shutdownNow();
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/AsynchronousChannelGroupImpl.awaitTermination(JLjava/util/concurrent/TimeUnit;)Z",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean awaitTermination(Tag tag, AsynchronousChannelGroup port, long timeout, TimeUnit unit) throws InterruptedException {
        AsynchronousChannelGroupBackend backend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(port);
        // TimeUnit.convert truncates and saturates: 2 SECONDS gives 2000, 1500 MICROSECONDS gives
        // 1, and a timeout too large for milliseconds gives Long.MAX_VALUE.
        long millis = TimeUnit.MILLISECONDS.convert(timeout, unit);
        return backend.awaitTermination(millis);
    }

    /**
     * Both getters call ThreadPool.getDefault() separately and return its executor and pool size
     * as they are.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static ExecutorService getDefaultGroupExecutor() {
            return ThreadPool.getDefault().executor();
        }

        static int getDefaultGroupSize() {
            return ThreadPool.getDefault().poolSize();
        }
    }
}
