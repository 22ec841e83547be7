/*
 * Shared helpers that translate between host NIO asynchronous channel objects and the guest side.
 * Guest accessors for executors, thread factories and completion handlers are wrapped in host
 * interface implementations so the host provider can call back into guest code. Host futures are
 * wrapped so their results reach the guest through getTypeForGuest, which turns socket channels
 * and file locks into backends and can carry a saved state array from the call that started the
 * operation. The class also maps socket option names to StandardSocketOptions, converts addresses
 * to and from InetSocketAddressStruct, and evaluates network rules.
 */
package valvirel.host.nio.channels;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileLock;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.HostThread;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;

@sylara.unsafe.Inaccessible
public final class AsynchronousChannelUtils {

    /**
     * This map from option name to option is built lazily. The field is volatile so that the
     * unsynchronized read in getSocketOption sees a fully filled map once
     * initStandardSocketOptions publishes it.
     */
    private static volatile HashMap<String, SocketOption> standardSocketOptions;

    private final static String LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.LinuxAsynchronousChannelProvider";
    private final static String SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.SolarisAsynchronousChannelProvider";
    private final static String AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.AixAsynchronousChannelProvider";

    /**
     * Compares the class name of the default host provider with a fixed name, calling provider()
     * again on each check.
     */
    public static boolean isLinuxChannelProvider(){
        return getHostProviderName().equals(LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static boolean isSolarisChannelProvider(){
        return getHostProviderName().equals(SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }

    public static boolean isAixChannelProvider(){
        return getHostProviderName().equals(AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME);
    }


    public static String getHostProviderName() {
        return AsynchronousChannelProvider.provider().getClass().getName();
    }

    /**
     * Converts a host result for the guest. Null stays null, and boxed numbers, strings, booleans
     * and characters pass through. A socket channel becomes a new
     * AsynchronousSocketChannelBackend, and a file lock becomes a FileLockBackend that receives
     * savedAsyncState. For example, the Integer byte count of a completed read is returned
     * unchanged.
     */
    static Object getTypeForGuest(Object objectToReturn, Object[] savedAsyncState) {
        if (objectToReturn == null) {
            return null;
        }
        Class clazz = objectToReturn.getClass();

        // Number is tested with instanceof so that any subclass, such as Integer or Long, passes,
        // while the other three types are final, so a class equality test is enough.
        if (objectToReturn instanceof Number
                || clazz == String.class
                || clazz == Boolean.class
                || clazz == Character.class) {
            return objectToReturn;

        } else if (objectToReturn instanceof AsynchronousSocketChannel) {
            return new AsynchronousSocketChannelBackend(
                    (AsynchronousSocketChannel) objectToReturn);

        } else if (objectToReturn instanceof FileLock) {
            return new FileLockBackend((FileLock)objectToReturn, savedAsyncState);
        }
        VMLog.__assert(false, "unexpected type=" + clazz);
        return false;
    }


    /**
     * Unwraps each backend into its host buffer, keeping order and length. A null array gives
     * null, and a null element throws NullPointerException.
     */
    static ByteBuffer[] getByteBuffers(ByteBufferBackend[] backends) {
        if (backends != null) {
            ByteBuffer[] buffers = new ByteBuffer[backends.length];
            for (int i = 0; i < buffers.length; ++i) {
                buffers[i] = backends[i].getByteBuffer();
            }

            return buffers;
        }
        return null;
    }

    /**
     * Returns the option names in the set's iteration order, and an empty set gives an empty
     * array.
     */
    static String[] getSocketOptions(Set hostOptions) {
        String[] optionNames = new String[hostOptions.size()];

        Iterator iterator = hostOptions.iterator();
        for (int i = 0; i < optionNames.length; ++i) {
            optionNames[i] = ((SocketOption) iterator.next()).name();
        }
        return optionNames;
    }

    /**
     * @return a map of known socket options with theirs names as a key
     */
    private static synchronized HashMap<String, SocketOption> initStandardSocketOptions() {
        // Checked again under the lock so that two threads that both passed the unsynchronized
        // check in getSocketOption build the map only once.
        if (standardSocketOptions == null) {
            HashMap<String, SocketOption> options = new HashMap<String, SocketOption>();

            options.put("IP_MULTICAST_IF", StandardSocketOptions.IP_MULTICAST_IF);
            options.put("IP_MULTICAST_LOOP", StandardSocketOptions.IP_MULTICAST_LOOP);
            options.put("IP_MULTICAST_TTL", StandardSocketOptions.IP_MULTICAST_TTL);
            options.put("IP_TOS", StandardSocketOptions.IP_TOS);
            options.put("SO_BROADCAST", StandardSocketOptions.SO_BROADCAST);
            options.put("SO_KEEPALIVE", StandardSocketOptions.SO_KEEPALIVE);
            options.put("SO_LINGER", StandardSocketOptions.SO_LINGER);
            options.put("SO_RCVBUF", StandardSocketOptions.SO_RCVBUF);
            options.put("SO_REUSEADDR", StandardSocketOptions.SO_REUSEADDR);
            options.put("SO_SNDBUF", StandardSocketOptions.SO_SNDBUF);
            options.put("TCP_NODELAY", StandardSocketOptions.TCP_NODELAY);

            // Assigned only after every entry is put, so readers of the volatile field never see a
            // partly filled map.
            standardSocketOptions = options;
        }

        return standardSocketOptions;
    }

    /**
     * Lookup uses the exact standard name, such as "SO_REUSEADDR". A lowercase or unknown name,
     * such as "so_reuseaddr", throws UnsupportedOperationException.
     */
    static SocketOption getSocketOption(String name) {
        HashMap<String, SocketOption> options;
        // Reads the volatile field once into a local and takes the synchronized path only while it
        // is still null.
        if ((options = standardSocketOptions) == null) {
            options = initStandardSocketOptions();
        }

        SocketOption option = options.get(name);
        if (option != null) {
            return option;
        } else {
            throw new UnsupportedOperationException("'" + name + "' not supported");
        }
    }

    /**
     * Copies hostname, address and port straight from the InetSocketAddress holder, so the stored
     * hostname, possibly null, is taken as is rather than through getHostName, which can perform a
     * reverse lookup. An argument that is not an InetSocketAddress fails the cast with
     * ClassCastException.
     */
    static final InetSocketAddressStruct toStruct(SocketAddress address) {
        if (address == null) {
            return null;
        }
        InetSocketAddress socketAddress = (InetSocketAddress) address;

        InetSocketAddressStruct struct = new InetSocketAddressStruct();

        struct.setHost(PrivilegedAccessor.getHolderHostname(socketAddress));
        struct.setAddress(InetAddressBackend.toStruct(PrivilegedAccessor.getHolderAddr(socketAddress)));
        struct.setPort(PrivilegedAccessor.getHolderPort(socketAddress));

        return struct;
    }

    /**
     * Builds the address from the struct's address and port only, and the struct's host string is
     * not used.
     */
    static final InetSocketAddress fromStruct(InetSocketAddressStruct struct) {
        if (struct == null) {
            return null;
        }

        return new InetSocketAddress(
                InetAddressBackend.fromStruct(struct.getAddress()),
                struct.getPort()
        );
    }

    /**
     * The class encapsulating a ThreadFactory guest accessor
     */
    @sylara.unsafe.Inaccessible
    public static final class GuestThreadFactory implements ThreadFactory {

        private ThreadFactoryGuestAccessor guestAccessor;

        GuestThreadFactory(ThreadFactoryGuestAccessor accessor) {
            this.guestAccessor = accessor;
        }

        /**
         * Asks the guest factory for a thread backend and returns its local thread. A null backend
         * yields null, and a thread that is not a HostThread is still returned after a warning is
         * logged.
         */
        public Thread newThread(Runnable r) {

            ThreadBackend backend;
            if ((backend = guestAccessor.newThread(r)) == null) {
                return null;
            }

            Thread hostThread;
            if (!((hostThread = backend.getLocalThread()) instanceof HostThread)) {
                VMLog.warn(LogCategory.NIO, "GuestThreadFactory returning a non-HostThread");
            }
            return hostThread;
        }
    }

    /**
     * A null accessor maps to null rather than to a wrapper, because the constructor rejects null.
     */
    public static GuestExecutorService getGuestExecutorService(ExecutorServiceGuestAccessor guestAccessor) {
        return guestAccessor == null ? null : new GuestExecutorService(guestAccessor);
    }

    /**
     * The class encapsulating a {@code ExecutorService} guest-side accessor
     */
    @sylara.unsafe.Inaccessible
    public static final class GuestExecutorService implements ExecutorService {

        private ExecutorServiceGuestAccessor guestAccessor;

        /**
         * The constructor is private and throws NullPointerException on null, so instances come
         * only from getGuestExecutorService.
         */
        private GuestExecutorService(ExecutorServiceGuestAccessor accessor) {
            if (accessor == null) {
                throw new NullPointerException();
            }
            this.guestAccessor = accessor;
        }

        public void execute(Runnable command) {
            guestAccessor.execute(command);
        }

        public void shutdown() {
            guestAccessor.shutdown();
        }

        public boolean isShutdown() {
            return guestAccessor.isShutdown();
        }

        public boolean isTerminated() {
            return guestAccessor.isTerminated();
        }

        public boolean awaitTermination(long time, TimeUnit timeUnit) throws InterruptedException {
            // The guest takes milliseconds, and TimeUnit.convert truncates. For example, 1500
            // microseconds becomes 1 ms and anything under 1000 microseconds becomes 0, while very
            // large values saturate at Long.MAX_VALUE.
            return guestAccessor.awaitTermination(TimeUnit.MILLISECONDS.convert(time, timeUnit));
        }

        public List shutdownNow() {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public Future submit(Callable task) {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public Future submit(Runnable task, Object result) {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public Future submit(Runnable task) {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public List invokeAll(Collection tasks) throws InterruptedException {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public List invokeAll(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public Object invokeAny(Collection tasks) throws InterruptedException, ExecutionException {
            VMLog.__assert(false, "should not be called");
            return null;
        }

        public Object invokeAny(Collection tasks, long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            VMLog.__assert(false, "should not be called");
            return null;
        }
    }

    /**
     * A null accessor gives null, so the host operation receives no handler.
     */
    public static GuestCompletionHandler getGuestCompletionHandler(CompletionHandlerGuestAccessor accessor) {
        return accessor == null ? null : new GuestCompletionHandler(accessor);
    }

    public static GuestCompletionHandler getGuestCompletionHandler(
            CompletionHandlerGuestAccessor accessor, Object[] asyncState) {
        return accessor == null ? null : new GuestCompletionHandler(accessor, asyncState);
    }

    /**
     * The class encapsulating a {@code CompletionHandler} guest-side accessor
     */
    @sylara.unsafe.Inaccessible
    public static final class GuestCompletionHandler implements CompletionHandler {

        private CompletionHandlerGuestAccessor guestAccessor;
        /**
         * Passed to getTypeForGuest on completion, and null when the handler is created through
         * the one-argument factory.
         */
        private Object[] savedAsyncState;

        private GuestCompletionHandler(CompletionHandlerGuestAccessor accessor) {
            this(accessor, null);
        }

        private GuestCompletionHandler(CompletionHandlerGuestAccessor accessor, Object[] asyncState) {
            this.guestAccessor = accessor;
            this.savedAsyncState = asyncState;
        }

        public void completed(Object result, Object attachment) {
            // The result is converted before the guest sees it. For example, an accepted
            // AsynchronousSocketChannel arrives as an AsynchronousSocketChannelBackend, and a
            // FileLock arrives as a FileLockBackend carrying the saved state.
            guestAccessor.completed(AsynchronousChannelUtils.getTypeForGuest(result, savedAsyncState), attachment);
        }

        public void failed(Throwable error, Object attachment) {
            // The error and attachment reach the guest unchanged, with no conversion.
            guestAccessor.failed(error, attachment);
        }
    }

    /**
     * A null future yields null instead of a wrapper.
     */
    public static HostFuture getHostFuture(Future realFuture) {
        return realFuture == null ? null : new HostFuture(realFuture);
    }

    public static HostFuture getHostFuture(Future realFuture, Object[] savedStateForGetCall) {
        return realFuture == null ? null : new HostFuture(realFuture, savedStateForGetCall);
    }

    /**
     * The class encapsulating a host-side {@code Future}
     */
    @sylara.unsafe.Inaccessible
    public static final class HostFuture {

        private Future hostFuture;
        /**
         * Handed to getTypeForGuest on every get call, and null when the future is created through
         * the one-argument factory.
         */
        private Object[] savedAsyncState;

        private HostFuture(Future realFuture) {
            this(realFuture, null);
        }

        private HostFuture(Future realFuture, Object[] savedStateForGetCall) {
            this.hostFuture = realFuture;
            this.savedAsyncState = savedStateForGetCall;
        }

        public boolean cancel(boolean canInterrupt) {
            return hostFuture.cancel(canInterrupt);
        }

        public boolean isCancelled() {
            return hostFuture.isCancelled();
        }

        public boolean isDone() {
            return hostFuture.isDone();
        }

        public Object get() throws InterruptedException, ExecutionException {
            // Blocks on the host future and converts its result the same way a completion handler
            // does. An ExecutionException from the host propagates unchanged.
            return AsynchronousChannelUtils.getTypeForGuest(hostFuture.get(), savedAsyncState);
        }

        public Object get(long timeInMilliseconds) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is in milliseconds, so 250 waits at most a quarter second before a
            // TimeoutException.
            Object result = hostFuture.get(timeInMilliseconds, TimeUnit.MILLISECONDS);
            return AsynchronousChannelUtils.getTypeForGuest(result, savedAsyncState);
        }
    }

    /**
     * A future that is already completed with a failure, used when a network rule denies an
     * operation. It cannot be cancelled and reports itself done, and every get throws an
     * ExecutionException wrapping an IOException with the given message.
     */
    @sylara.unsafe.Inaccessible
    public static final class RuleViolationFuture<T> implements Future {
        private String errorMessage;

        RuleViolationFuture(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public T get() throws InterruptedException, ExecutionException {
            throw new ExecutionException(new IOException(errorMessage));
        }

        public T get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout value is ignored and only a null unit is rejected, which matches the
            // argument check of a normal timed get.
            if (unit == null) {
                throw new NullPointerException();
            }
            return get();
        }

        public boolean isDone() {
            return true;
        }
    }


    /**
     * An IOException while reading the address yields null, which checkNetworkRule then treats as
     * allowed.
     */
    static final InetSocketAddress getLocalAddress(AsynchronousServerSocketChannel hostChannel) {
        try {
            return (InetSocketAddress) hostChannel.getLocalAddress();
        } catch (IOException e) {
            // treated as having no local address
        }
        return null;
    }

    static final boolean checkNetworkRule(
            NetworkSecurityInterceptor interceptor, String hostname,
            InetSocketAddress inetSocketAddress) {
        if (inetSocketAddress != null) {
            InetAddress inetAddress = inetSocketAddress.getAddress();
            if (inetAddress != null) {
                return interceptor.isAllowed(hostname, inetAddress.getAddress(), inetSocketAddress.getPort());
            }
        }
        return true;
    }

    /**
     * Reads fields of the InetSocketAddress holder, which have no public accessors, and toStruct
     * relies on these reads.
     */
    @sylara.unsafe.Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static String getHolderHostname(InetSocketAddress isa) {
            return isa.holder.hostname;
        }

        static InetAddress getHolderAddr(InetSocketAddress isa) {
            return isa.holder.addr;
        }

        static int getHolderPort(InetSocketAddress isa) {
            return isa.holder.port;
        }
    }
}
