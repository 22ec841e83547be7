/*
 * Implements the asynchronous channel provider entry points for Linux, Solaris and AIX by building
 * guest channel group and channel objects on top of host backends. Every open hook first checks
 * the provider with checkDefaultProvider, then opens a host backend and wraps it in a guest
 * object. Groups are wrapped by the platform subclass's newUnixPort; socket and server socket
 * channels are wrapped by newSocketChannel and newServerSocketChannel, which attach the backend to
 * the new object's tag. Channel hooks given no group fall back to the shared default group.
 * getProviderHook picks the platform subclass on first use, and its abstract methods map between
 * group objects and backends.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

/**
 * Hooks on the Linux, Solaris and AIX asynchronous channel providers. Groups and channels
 * are backed by host backends; the platform specific part is chosen by {@link #getProviderHook()}.
 * @see UnixAsynchronousChannelGroupHooks
 */
@Inaccessible
public abstract class UnixAsynchronousChannelProviderHooks {
    /**
     * Set by the first successful call to getProviderHook and kept from then on.
     */
    private static UnixAsynchronousChannelProviderHooks providerHook;
    /**
     * The single provider instance the open hooks accept; null until checkDefaultProvider first
     * sees a provider of the guest class.
     */
    static AsynchronousChannelProvider defaultChannelProvider;
    /**
     * The accessors below are created on first use and then reused for every later channel of the
     * same kind.
     */
    private static ObjectAccess<AsynchronousSocketChannel> asyncSocketChannelAccess;
    private static FieldAccess socketProviderFieldAccess;
    private static ObjectAccess<AsynchronousServerSocketChannel> asyncServerSocketAccess;
    private static FieldAccess serverSocketProviderFieldAccess;

    static UnixAsynchronousChannelProviderHooks getProviderHook() {
        if (providerHook == null) {
            // Tries Solaris, then Linux, then AIX, and the first match wins. When none matches,
            // the exception leaves the field null, so each later call probes again and throws
            // again.
            if (AsynchronousChannelUtils.isSolarisChannelProvider()) {
                providerHook = new SolarisAsynchronousChannelProviderHooks();
            } else if (AsynchronousChannelUtils.isLinuxChannelProvider()) {
                providerHook = new LinuxAsynchronousChannelProviderHooks();
            } else if (AsynchronousChannelUtils.isAixChannelProvider()) {
                providerHook = new AixAsynchronousChannelProviderHooks();
            } else {
                throw new IllegalStateException("Unsupported channel provider: " + AsynchronousChannelUtils.getHostProviderName());
            }
        }
        return providerHook;
    }

    /**
     * Fully qualified name of the guest provider class this platform accepts; checkDefaultProvider
     * compares it with provider.getClass().getName().
     */
    abstract String getGuestProviderName();

    /**
     * Wraps a host group backend in a guest group object bound to the given provider. The group
     * hooks and the channel open hooks rely on getBackendFromPort returning this same backend for
     * the object produced here.
     */
    abstract AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider provider, AsynchronousChannelGroupBackend backend);

    abstract AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup port);

    // Accepts only the platform's guest provider class and remembers the first instance seen.
    private static void checkDefaultProvider(AsynchronousChannelProvider provider) throws IOException {
        // A provider that was already accepted returns at once, so repeated opens skip the name
        // check.
        if (provider == defaultChannelProvider) {
            return;
        }
        // A provider of another class is refused whether or not a default instance has been
        // recorded yet.
        if (!provider.getClass().getName().equals(UnixAsynchronousChannelProviderHooks.getProviderHook().getGuestProviderName())) {
            throw new IOException("Unsupported AsynchronousChannelProvider type");
        }
        // Reached only when the class name matches but a different instance is already recorded.
        if (defaultChannelProvider != null) {
            throw new IOException("Invalid AsynchronousChannelProvider instance");
        }
        defaultChannelProvider = provider;
    }


    @EnterHookFor(override=false,
            method = "sun/nio/ch/UnixAsynchronousSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX,OSInfo.SOLARIS}
    )
    public static Action group(Tag tag, AsynchronousSocketChannel impl) {
        // Returns Action.NOP without reading the tag or the channel.
        return Action.NOP;
    }

    static AsynchronousSocketChannel newSocketChannel(AsynchronousChannelProvider provider, AsynchronousSocketChannelBackend backend) {
        if (asyncSocketChannelAccess == null) {
            // Bound by class name to the guest socket channel implementation.
            asyncSocketChannelAccess = new ObjectAccess<>(BuiltInSelfTest.IO, "sun.nio.ch.UnixAsynchronousSocketChannelImpl");
        }
        Object socketChannelObject = asyncSocketChannelAccess.allocateInstance();
        if (socketProviderFieldAccess == null) {
            socketProviderFieldAccess = new FieldAccess(BuiltInSelfTest.IO,
                    "java/nio/channels/AsynchronousSocketChannel.provider");
        }
        // Writing the inherited provider field makes provider() on the new channel return the
        // provider passed in.
        socketProviderFieldAccess.setObject(socketChannelObject, provider);
        // Storing the backend as the tag's reference links the guest object to its host socket
        // backend before the object is handed to the caller.
        Tag tag = TagAccessor.getTag(socketChannelObject);
        tag.reference = backend;
        return (AsynchronousSocketChannel)socketChannelObject;
    }

    @EnterHookFor(override=false,
            method = "sun/nio/ch/UnixAsynchronousServerSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX,OSInfo.SOLARIS})
    public static Action group(Tag tag, AsynchronousServerSocketChannel impl) {
        return Action.NOP;
    }

    static AsynchronousServerSocketChannel newServerSocketChannel(AsynchronousChannelGroup group, AsynchronousServerSocketChannelBackend backend) {
        if (asyncServerSocketAccess == null) {
            asyncServerSocketAccess = new ObjectAccess<>(BuiltInSelfTest.IO,
                    "sun.nio.ch.UnixAsynchronousServerSocketChannelImpl");
        }
        Object serverSocketChannelObject = asyncServerSocketAccess.allocateInstance();
        if (serverSocketProviderFieldAccess == null) {
            serverSocketProviderFieldAccess = new FieldAccess(BuiltInSelfTest.IO,
                    "java/nio/channels/AsynchronousServerSocketChannel.provider");
        }
        // Unlike newSocketChannel, the provider is taken from the group, so a channel opened on
        // the default group gets that group's provider.
        serverSocketProviderFieldAccess.setObject(serverSocketChannelObject, group.provider());
        Tag tag = TagAccessor.getTag(serverSocketChannelObject);
        tag.reference = backend;
        return (AsynchronousServerSocketChannel) serverSocketChannelObject;
    }

    @MethodHookFor(override=false, method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os = OSInfo.LINUX)
    public static AsynchronousChannelGroup openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider provider, int nThreads, ThreadFactory threadFactory) throws IOException {
        // The provider check runs before the null check, so a wrong provider together with a null
        // factory throws IOException, not NullPointerException.
        checkDefaultProvider(provider);
        if (threadFactory == null) {
            throw new NullPointerException();
        }
        // The factory is wrapped in a guest accessor before it goes to the host backend; nThreads
        // is passed on unchanged.
        AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(nThreads, new ThreadFactoryGuestAccessorImpl(threadFactory));
        // The platform hook turns the backend into the guest group object returned to the caller.
        return UnixAsynchronousChannelProviderHooks.getProviderHook().newUnixPort(provider, backend);
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;",
            jre={JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.LINUX)
    public static AsynchronousChannelGroup openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider provider, ExecutorService executor, int initialSize) throws IOException {
        checkDefaultProvider(provider);
        if (executor == null) {
            throw new NullPointerException();
        }
        // The executor is adapted through ExecutorServiceGuestAccessorImpl, and initialSize is
        // passed on as given.
        AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), initialSize);
        return UnixAsynchronousChannelProviderHooks.getProviderHook().newUnixPort(provider, backend);
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.LINUX)
    public static AsynchronousSocketChannel openAsynchronousSocketChannel(Tag tag, AsynchronousChannelProvider provider, AsynchronousChannelGroup group) throws IOException {
        checkDefaultProvider(provider);
        if (group == null) {
            // A null group means the shared default group, which is created here on first use.
            group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();
        }
        // The group's host backend is needed so the socket backend is opened inside that same
        // group.
        AsynchronousChannelGroupBackend grpBackend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(group);

        AsynchronousSocketChannelBackend backend = AsynchronousSocketChannelBackend.openSocketChannel(grpBackend);
        // The new guest channel carries the provider passed to this hook and has the socket
        // backend in its tag.
        return UnixAsynchronousChannelProviderHooks.newSocketChannel(provider, backend);
    }

    @MethodHookFor(override=false,
            method = "sun/nio/ch/LinuxAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.LINUX)
    public static AsynchronousServerSocketChannel openAsynchronousServerSocketChannel(Tag tag, AsynchronousChannelProvider provider, AsynchronousChannelGroup group) throws IOException {
        checkDefaultProvider(provider);
        if (group == null) {
            // The default group replaces a null group here as well, and it is that group which
            // later supplies the channel's provider.
            group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();
        }
        AsynchronousChannelGroupBackend grpBackend = UnixAsynchronousChannelProviderHooks.getProviderHook().getBackendFromPort(group);

        AsynchronousServerSocketChannelBackend backend = AsynchronousServerSocketChannelBackend.openServerSocketChannel(grpBackend);
        // Passes the group rather than the provider, so the server channel's provider is the
        // group's.
        return UnixAsynchronousChannelProviderHooks.newServerSocketChannel(group, backend);
    }

    /**
     * Forwards the tag and all arguments unchanged to the Linux hook, so checks, exceptions and
     * results match it exactly.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;",
            jre={JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.SOLARIS)
    public static AsynchronousChannelGroup Solaris_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider provider, int nThreads, ThreadFactory threadFactory) throws IOException {
        // Solaris and Linux versions are the same
        return openAsynchronousChannelGroup(tag, provider, nThreads, threadFactory);
    }

    /**
     * Forwards to the Linux executor variant with the same tag, executor and initial size.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;",
            jre={JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.SOLARIS)
    public static AsynchronousChannelGroup Solaris_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider provider, ExecutorService executor, int initialSize) throws IOException {
        // Solaris and Linux versions are the same
        return openAsynchronousChannelGroup(tag, provider, executor, initialSize);
    }

    /**
     * Forwards to the Linux socket channel hook, including its fallback to the default group when
     * group is null.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.SOLARIS)
    public static AsynchronousSocketChannel Solaris_openAsynchronousSocketChannel(Tag tag, AsynchronousChannelProvider provider, AsynchronousChannelGroup group) throws IOException {
        // Solaris and Linux versions are the same
        return openAsynchronousSocketChannel(tag, provider, group);
    }

    /**
     * Forwards to the Linux server socket hook, so the channel's provider is still taken from the
     * group.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/SolarisAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.SOLARIS)
    public static AsynchronousServerSocketChannel Solaris_openAsynchronousServerSocketChannel(Tag tag, AsynchronousChannelProvider provider, AsynchronousChannelGroup group) throws IOException {
        return openAsynchronousServerSocketChannel(tag, provider, group);
    }

    /**
     * Written out with the same steps as the Linux thread-factory hook rather than forwarding to
     * it: provider check, null check, backend open, then wrapping by the platform hook.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os = OSInfo.AIX)
    public static AsynchronousChannelGroup Aix_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider provider, int nThreads, ThreadFactory threadFactory) throws IOException {
        checkDefaultProvider(provider);
        if (threadFactory == null) {
            throw new NullPointerException();
        }
        AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(nThreads, new ThreadFactoryGuestAccessorImpl(threadFactory));
        return UnixAsynchronousChannelProviderHooks.getProviderHook().newUnixPort(provider, backend);
    }

    /**
     * Same steps as the Linux executor hook; the unqualified getProviderHook call reaches the same
     * static method.
     */
    @MethodHookFor(override=false,
            method="sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.AIX)
    public static AsynchronousChannelGroup Aix_openAsynchronousChannelGroup(Tag tag, AsynchronousChannelProvider provider, ExecutorService executor, int initialSize) throws IOException {
        checkDefaultProvider(provider);
        if (executor == null) {
            throw new NullPointerException();
        }
        AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), initialSize);
        return getProviderHook().newUnixPort(provider, backend);
    }

    /**
     * Same steps as the Linux socket hook, including the default group when group is null.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;",
            jre={JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os=OSInfo.AIX)
    public static AsynchronousSocketChannel Aix_openAsynchronousSocketChannel(Tag tag, AsynchronousChannelProvider provider, AsynchronousChannelGroup group) throws IOException {
        checkDefaultProvider(provider);
        if (group == null) {
            group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();
        }
        AsynchronousChannelGroupBackend grpBackend = getProviderHook().getBackendFromPort(group);
        AsynchronousSocketChannelBackend backend = AsynchronousSocketChannelBackend.openSocketChannel(grpBackend);
        return newSocketChannel(provider, backend);
    }

    /**
     * Same steps as the Linux server socket hook, with the default group used when group is null.
     */
    @MethodHookFor(override=false,
            method = "sun/nio/ch/AixAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
            jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os = OSInfo.AIX)
    public static AsynchronousServerSocketChannel Aix_openAsynchronousServerSocketChannel(Tag tag, AsynchronousChannelProvider provider, AsynchronousChannelGroup group) throws IOException {
        checkDefaultProvider(provider);
        if (group == null) {
            group = UnixAsynchronousChannelGroupHooks.getDefaultGroup();
        }
        AsynchronousChannelGroupBackend grpBackend = getProviderHook().getBackendFromPort(group);
        AsynchronousServerSocketChannelBackend backend = AsynchronousServerSocketChannelBackend.openServerSocketChannel(grpBackend);
        // As on Linux, the server channel's provider comes from the group, not from the provider
        // argument.
        return newServerSocketChannel(group, backend);
    }
}
