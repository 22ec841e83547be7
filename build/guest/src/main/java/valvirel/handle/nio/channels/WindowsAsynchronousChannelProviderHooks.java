/*
 * Replaces the Windows asynchronous channel provider's factory methods so that groups and socket
 * channels are backed by host-side backends. Each open hook first pins or checks the provider
 * through checkDefaultProvider and then opens a backend. It then allocates the matching sun.nio.ch
 * object without its constructor, writes that object's provider field and stores the backend in
 * its tag.reference. Channels are opened on the backend of their group, read from the group's tag,
 * and the default group from WindowsAsynchronousChannelGroupHooks is used when none is given. The
 * allocators and field accessors are built on first use and cached in static fields.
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
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

@Inaccessible
public final class WindowsAsynchronousChannelProviderHooks
{
	private final static String windowsAsynchronousChannelProviderName = "sun.nio.ch.WindowsAsynchronousChannelProvider";

	/**
	 * The single provider instance accepted by every open hook. It is set by the first successful
	 * checkDefaultProvider call and never cleared.
	 */
	static AsynchronousChannelProvider defaultChannelProvider;

	private static AsynchronousChannelGroupBackend getBackend(final Tag tag)
	{
		return (AsynchronousChannelGroupBackend) tag.reference;
	}

	private static void checkDefaultProvider(AsynchronousChannelProvider provider) throws IOException
	{
		// Only the Windows provider class is accepted, and only one instance of it, the first one
		// seen. For calls with P, P, Q, where P and Q are both Windows providers, the first pins
		// P, the second returns here, and the third throws "Invalid". A provider of any other
		// class throws "Unsupported".
		if (provider == defaultChannelProvider)
		{
			return;
		}

		if (!provider.getClass().getName().equals(windowsAsynchronousChannelProviderName))
		{
			throw new IOException("Unsupported AsynchronousChannelProvider type");
		}

		if (defaultChannelProvider != null)
		{
			throw new IOException("Invalid AsynchronousChannelProvider instance");
		}

		defaultChannelProvider = provider;
	}

	/**
	 * Like the other two enter hooks in this class, this returns Action.NOP on every call and
	 * reads neither argument.
	 */
	@EnterHookFor(method = "sun/nio/ch/WindowsAsynchronousSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static Action group(final Tag tag, final AsynchronousSocketChannel impl)
	{
		return Action.NOP;
	}

	/** Allocates a sun.nio.ch.WindowsAsynchronousSocketChannelImpl without running
	 * its constructor, sets its provider and binds it to the given backend.
	 */
	static AsynchronousSocketChannel newSocketChannel(
			AsynchronousChannelProvider provider, AsynchronousSocketChannelBackend backend)
	{
		if (winAsyncSocketChannel == null)
		{
			winAsyncSocketChannel = new ObjectAccess<AsynchronousSocketChannel>(
					BuiltInSelfTest.IO, windowsAsynchronousSocketChannelName);
		}

		// No constructor runs, so the provider field has to be written by hand just below.
		AsynchronousSocketChannel socketChannelObject = winAsyncSocketChannel.allocateInstance();

		if (asyncSocketChannelProvider == null)
		{
			asyncSocketChannelProvider = new FieldAccess(BuiltInSelfTest.IO, asyncSocketChannelProviderPath);
		}

		asyncSocketChannelProvider.setObject(socketChannelObject, provider);

		// The backend stored here is found later through tag.reference, the same way the group
		// hooks find a group's backend.
		final Tag tag = TagAccessor.getTag(socketChannelObject);
		tag.reference = backend;

		return socketChannelObject;
	}

	private static final String windowsAsynchronousSocketChannelName = "sun.nio.ch.WindowsAsynchronousSocketChannelImpl";
	private static final String asyncSocketChannelProviderPath = "java/nio/channels/AsynchronousSocketChannel.provider";

	/**
	 * Caches for newSocketChannel; both stay null until its first call and are reused after it.
	 */
	private static ObjectAccess<AsynchronousSocketChannel> winAsyncSocketChannel;
	private static FieldAccess asyncSocketChannelProvider;

	@EnterHookFor(method = "sun/nio/ch/WindowsAsynchronousServerSocketChannelImpl.group()Lsun/nio/ch/AsynchronousChannelGroupImpl;", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static Action group(final Tag tag, final AsynchronousServerSocketChannel impl)
	{
		return Action.NOP;
	}

	/** Allocates a sun.nio.ch.WindowsAsynchronousServerSocketChannelImpl without running
	 * its constructor, sets its provider and binds it to the given backend.
	 */
	static AsynchronousServerSocketChannel newServerSocketChannel(
			AsynchronousChannelGroup group, AsynchronousServerSocketChannelBackend backend)
	{
		if (winAsyncServerSocketChannel == null)
		{
			winAsyncServerSocketChannel = new ObjectAccess<AsynchronousServerSocketChannel>(
					BuiltInSelfTest.IO, windowsAsynchronousServerSocketChannelName);
		}

		AsynchronousServerSocketChannel serverSocketChannelObject = winAsyncServerSocketChannel.allocateInstance();

		if (asyncServerSocketChannelProvider == null)
		{
			asyncServerSocketChannelProvider = new FieldAccess(BuiltInSelfTest.IO, asyncServerSocketChannelProviderPath);
		}

		// Unlike newSocketChannel, this takes the provider from the group. The caller has already
		// replaced a null group with the default group.
		asyncServerSocketChannelProvider.setObject(serverSocketChannelObject, group.provider());

		final Tag tag = TagAccessor.getTag(serverSocketChannelObject);
		tag.reference = backend;

		return serverSocketChannelObject;
	}

	private static final String windowsAsynchronousServerSocketChannelName = "sun.nio.ch.WindowsAsynchronousServerSocketChannelImpl";
	private static final String asyncServerSocketChannelProviderPath = "java/nio/channels/AsynchronousServerSocketChannel.provider";

	/**
	 * Caches for newServerSocketChannel; both stay null until its first call and are reused after
	 * it.
	 */
	private static ObjectAccess<AsynchronousServerSocketChannel> winAsyncServerSocketChannel;
	private static FieldAccess asyncServerSocketChannelProvider;

	@EnterHookFor(method = "sun/nio/ch/Iocp.supportsThreadAgnosticIo()Z", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static Action supportsThreadAgnosticIo(final Tag tag, final java.lang.Class<?> ignore)
	{
		return Action.NOP;
	}

	static AsynchronousChannelGroup newGroup(
			AsynchronousChannelProvider provider, AsynchronousChannelGroupBackend backend)
	{
		if (winAsyncChannelGroup == null)
		{
			winAsyncChannelGroup = new ObjectAccess<AsynchronousChannelGroup>(
					BuiltInSelfTest.IO, windowsAsynchronousChannelGroupName);
		}

		AsynchronousChannelGroup groupObject = winAsyncChannelGroup.allocateInstance();

		if (asyncChannelGroupProvider == null)
		{
			asyncChannelGroupProvider = new FieldAccess(BuiltInSelfTest.IO, asyncChannelGroupProviderPath);
		}

		asyncChannelGroupProvider.setObject(groupObject, provider);

		final Tag tag = TagAccessor.getTag(groupObject);
		// WindowsAsynchronousChannelGroupHooks.getBackend and this class's getBackend both cast
		// this reference back to AsynchronousChannelGroupBackend.
		tag.reference = backend;

		return groupObject;
	}

	/**
	 * Group objects are instances of this class, and the group hooks read the backend from their
	 * tags.
	 */
	private static final String windowsAsynchronousChannelGroupName = "sun.nio.ch.Iocp";
	private static final String asyncChannelGroupProviderPath = "java/nio/channels/AsynchronousChannelGroup.provider";

	private static ObjectAccess<AsynchronousChannelGroup> winAsyncChannelGroup;
	private static FieldAccess asyncChannelGroupProvider;

	@MethodHookFor(method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousChannelGroup(ILjava/util/concurrent/ThreadFactory;)Ljava/nio/channels/AsynchronousChannelGroup;", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static AsynchronousChannelGroup openAsynchronousChannelGroup(final Tag tag, final AsynchronousChannelProvider provider, final int nThreads,
			final ThreadFactory factory) throws IOException
	{
		// The provider check runs before the null test, so a wrong provider reports IOException
		// even when factory is also null.
		checkDefaultProvider(provider);

		if (factory == null)
		{
			throw new NullPointerException();
		}

		// The guest factory reaches the backend wrapped in ThreadFactoryGuestAccessorImpl, and
		// nThreads is passed on without any check here.
		final AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(
				nThreads, new ThreadFactoryGuestAccessorImpl(factory));

		final AsynchronousChannelGroup group = newGroup(provider, backend);

		return group;
	}

	@MethodHookFor(method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousChannelGroup(Ljava/util/concurrent/ExecutorService;I)Ljava/nio/channels/AsynchronousChannelGroup;", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static AsynchronousChannelGroup openAsynchronousChannelGroup(final Tag tag, final AsynchronousChannelProvider provider, final ExecutorService executor,
			final int initialSize) throws IOException
	{
		checkDefaultProvider(provider);

		if (executor == null)
		{
			throw new NullPointerException();
		}

		// The executor reaches the backend through
		// ExecutorServiceGuestAccessorImpl.getGuestAccessor, and initialSize is passed on without
		// any check here.
		final AsynchronousChannelGroupBackend backend = AsynchronousChannelGroupBackend.openChannelGroup(
				ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), initialSize);

		final AsynchronousChannelGroup group = newGroup(provider, backend);

		return group;
	}

	@MethodHookFor(method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousSocketChannel;", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static AsynchronousSocketChannel openAsynchronousSocketChannel(final Tag tag, final AsynchronousChannelProvider provider,
			AsynchronousChannelGroup group) throws IOException
	{
		checkDefaultProvider(provider);

		if (group == null)
		{
			// A null group means the shared default group, which is opened on the first such call.
			group = WindowsAsynchronousChannelGroupHooks.getDefaultGroup();
		}

		// The group's tag must hold a group backend, as it does for groups made by newGroup;
		// anything else makes the cast in getBackend throw ClassCastException.
		final AsynchronousChannelGroupBackend groupBackend = getBackend(TagAccessor.getTag(group));
		final AsynchronousSocketChannelBackend backend = AsynchronousSocketChannelBackend.openSocketChannel(groupBackend);

		return newSocketChannel(provider, backend);
	}

	@MethodHookFor(method = "sun/nio/ch/WindowsAsynchronousChannelProvider.openAsynchronousServerSocketChannel(Ljava/nio/channels/AsynchronousChannelGroup;)Ljava/nio/channels/AsynchronousServerSocketChannel;", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.WINDOWS})
	public static AsynchronousServerSocketChannel openAsynchronousServerSocketChannel(final Tag tag, final AsynchronousChannelProvider provider,
			AsynchronousChannelGroup group) throws IOException
	{
		checkDefaultProvider(provider);

		if (group == null)
		{
			group = WindowsAsynchronousChannelGroupHooks.getDefaultGroup();
		}

		final AsynchronousChannelGroupBackend groupBackend = getBackend(TagAccessor.getTag(group));
		final AsynchronousServerSocketChannelBackend backend = AsynchronousServerSocketChannelBackend.openServerSocketChannel(groupBackend);

		// The group is passed instead of the provider because newServerSocketChannel takes the
		// provider from the group.
		return newServerSocketChannel(group, backend);
	}
}
