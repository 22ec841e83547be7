/*
 * Makes guest sun.nio.ch.PendingFuture objects act as views of host futures. newPendingFuture
 * creates a PendingFuture and attaches a new FutureHooks to its tag; the hook methods, limited by
 * their annotations to the listed JRE and OS values, then find that FutureHooks through the tag.
 * cancel, isDone and isCancelled forward straight to the host future. The get hooks cache the host
 * result after converting it to its guest type, and when that result is an
 * AsynchronousSocketChannel they apply a security-manager accept check before returning it.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.TagAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

/**
 * Hooks for {@code sun.nio.ch.PendingFuture}, delegating to an attached host future
 */
@Inaccessible
public final class FutureHooks {
    
    /**
     * Created lazily on first use and then reused for every PendingFuture that is made.
     */
    private static ObjectAccess<Future> pendingFutureImpl;
    
    private static TagAccess<FutureHooks> pendingFutureTag;
    
    /**
     * Per-future state: the host future, the cached guest result, a recorded security failure, and
     * the security manager the accept check last ran against.
     */
    private AsynchronousChannelUtils.HostFuture attachedBackend;
    private Object result;
    private Throwable exc;
    
    private SecurityManager currentSM;
    
    
    private FutureHooks(AsynchronousChannelUtils.HostFuture attachedBackend) {
        this.attachedBackend = attachedBackend;
    }
    
    static Future newPendingFuture(AsynchronousChannelUtils.HostFuture attachedBackend) {
        if (pendingFutureImpl == null) {
            // Created lazily and cached, so reflective access to the PendingFuture class is set up
            // only once.
            pendingFutureImpl = new ObjectAccess<Future>(
                    BuiltInSelfTest.REFLECTION,
                    BootstrapClassLoader.getBootstrapClassLoader(),
                    "sun.nio.ch.PendingFuture");
        }
        Future futureImpl = pendingFutureImpl.allocateInstance();
        // The FutureHooks is stored in the new object's tag, and that is the only way the hook
        // methods can find the host future.
        getTagAccess().setReference(
                futureImpl,
                new FutureHooks(attachedBackend));
        return futureImpl;
    }
    
    private static TagAccess<FutureHooks> getTagAccess() {
        if (pendingFutureTag == null) {
            // Created lazily, just like pendingFutureImpl.
            pendingFutureTag = new TagAccess<FutureHooks>(BuiltInSelfTest.REFLECTION, FutureHooks.class);
        }
        return pendingFutureTag;
    }
    
    private static FutureHooks getHook(Tag tag) {
        return getTagAccess().getReference(tag);
    }
    
    private static AsynchronousChannelUtils.HostFuture getBackend(Tag tag) {
        return getHook(tag).attachedBackend;
    }
    
    @MethodHookFor(
            override = false,
            method   = "sun/nio/ch/PendingFuture.cancel(Z)Z",
            jre      = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os       = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean cancel(final Tag tag, final Future pendingFutureImpl, final boolean interrupt) {
        return getBackend(tag).cancel(interrupt);
    }
    
    @MethodHookFor(
            override = false,
            method   = "sun/nio/ch/PendingFuture.isDone()Z",
            jre      = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os       = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isDone(final Tag tag, final Future pendingFutureImpl) {
        return getBackend(tag).isDone();
    }
    
    @MethodHookFor(
            override = false,
            method   = "sun/nio/ch/PendingFuture.isCancelled()Z",
            jre      = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os       = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isCancelled(final Tag tag, final Future pendingFutureImpl) {
        return getBackend(tag).isCancelled();
    }
    
    private static void doSecurityAcceptCheck(FutureHooks futureImpl) throws ExecutionException {
        final SecurityManager sm = System.getSecurityManager();
        // The check runs only when a security manager is installed and it differs from the one
        // already checked, so repeated get calls under the same manager skip it.
        if (sm != null && sm != futureImpl.currentSM) {
            AsynchronousSocketChannel socketChannel = (AsynchronousSocketChannel) futureImpl.result;
            AsynchronousSocketChannelBackend asyncSocketChannelBackend =
                AsynchronousSocketChannelHooks.getBackend(TagAccessor.getTag(socketChannel));
            try {
                // The remote address is read from the host backend of the accepted channel and
                // converted to a guest InetSocketAddress.
                InetSocketAddress remoteAddress =
                    GuestChannelUtils.fromStruct(asyncSocketChannelBackend.getRemoteAddressField());
                sm.checkAccept(remoteAddress.getAddress().getHostAddress(), remoteAddress.getPort());
            } catch (IOException ioe) {
                // An I/O failure is thrown right away, and currentSM is not updated, so the next
                // get runs the check again.
                throw new ExecutionException(ioe);
            } catch (SecurityException se) {
                // A denied accept closes the channel, adds any close failure to the
                // SecurityException as suppressed, and records the SecurityException as the
                // future's failure.
                if (socketChannel != null) {
                    try {
                        socketChannel.close();
                    } catch (Throwable x) {
                        se.addSuppressed(x);
                    }
                }
                futureImpl.exc = se;
            }
            futureImpl.currentSM = sm;
        }
        // A recorded failure stays in place, so every later get throws it again, even with no
        // security manager installed.
        if (futureImpl.exc != null) {
            throw new ExecutionException(futureImpl.exc);
        }
    }
    
    @MethodHookFor(
            override = false,
            method = "sun/nio/ch/PendingFuture.get(JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object get(final Tag tag, final Future pendingFutureImpl,
            final long timeout, final TimeUnit timeUnit)
            throws ExecutionException, InterruptedException, TimeoutException {
        FutureHooks futureImpl = getHook(tag);
        // Only a non-null result is cached; if the host future yields null, the next get calls the
        // host again.
        if (futureImpl.result == null) {
            // convert the host result to its guest type
            futureImpl.result = GuestChannelUtils.getTypeForGuest(futureImpl.attachedBackend.get(TimeUnit.MILLISECONDS.convert(timeout, timeUnit)));
        }
        // Only an accepted socket channel goes through the security check; other results are
        // returned unchecked.
        if (futureImpl.result instanceof AsynchronousSocketChannel) {
            doSecurityAcceptCheck(futureImpl);
        }
        return futureImpl.result;
    }
    
    @MethodHookFor(
            override = false,
            method   = "sun/nio/ch/PendingFuture.get()Ljava/lang/Object;",
            jre      = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os       = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object get(
            final Tag tag, final Future pendingFutureImpl)
            throws ExecutionException, InterruptedException {
        FutureHooks futureImpl = getHook(tag);
        // The untimed variant works the same way: it caches the first non-null converted result
        // and rechecks socket results.
        if (futureImpl.result == null) {
            // convert the host result to its guest type
            futureImpl.result = GuestChannelUtils.getTypeForGuest(futureImpl.attachedBackend.get());
        }
        if (futureImpl.result instanceof AsynchronousSocketChannel) {
            doSecurityAcceptCheck(futureImpl);
        }
        return futureImpl.result;
    }
}
