/*
 * Serves the channel-group side of the Windows asynchronous I/O hooks. It lazily opens one shared
 * default group, and it answers state and shutdown calls on a group by forwarding them to the
 * AsynchronousChannelGroupBackend stored in that group's tag. The provider hooks call
 * getDefaultGroup when a channel is opened with a null group. The groups they create carry in
 * tag.reference the backend that getBackend here casts back. Every hook ignores its
 * AsynchronousChannelGroup argument, so the tag alone carries the state.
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

@Inaccessible
public final class WindowsAsynchronousChannelGroupHooks
{
	/**
	 * Written only under the class lock in initDefaultGroup. It is volatile so that the unlocked
	 * read in getDefaultGroup sees a fully published group.
	 */
	private static volatile AsynchronousChannelGroup defaultChannelGroup;

	static AsynchronousChannelGroup getDefaultGroup() throws IOException
	{
		final AsynchronousChannelGroup group = defaultChannelGroup;
		if (group != null)
		{
			return group;
		}
		else
		{
			return initDefaultGroup();
		}
	}

	private static synchronized AsynchronousChannelGroup initDefaultGroup() throws IOException
	{
		// Checked again under the lock so that two threads racing past the fast path open only one
		// group. If opening throws, the field stays null and the next call retries.
		if (defaultChannelGroup == null)
		{
			final ExecutorService executor = WindowsAsynchronousChannelGroupHooks.PrivilegedAccessor.getDefaultGroupExecutor();
			final int groupSize = WindowsAsynchronousChannelGroupHooks.PrivilegedAccessor.getDefaultGroupSize();

			// The executor and thread count come from the JDK's default ThreadPool, read through
			// the nested accessor.
			defaultChannelGroup = AsynchronousChannelProvider.provider().openAsynchronousChannelGroup(executor, groupSize);
		}
		return defaultChannelGroup;
	}

	private static AsynchronousChannelGroupBackend getBackend(final Tag tag)
	{
		// A tag holding anything other than a group backend makes this cast throw
		// ClassCastException. A null reference yields null, and the calling hook then throws
		// NullPointerException.
		return (AsynchronousChannelGroupBackend) tag.reference;
	}

	@MethodHookFor(method = "sun/nio/ch/AsynchronousChannelGroupImpl.isShutdown()Z", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean isShutdown(final Tag tag, final AsynchronousChannelGroup ignore)
	{
		return getBackend(tag).isShutdown();
	}

	@MethodHookFor(method = "sun/nio/ch/AsynchronousChannelGroupImpl.isTerminated()Z", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean isTerminated(final Tag tag, final AsynchronousChannelGroup ignore)
	{
		return getBackend(tag).isTerminated();
	}

	@MethodHookFor(method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdown()V", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void shutdown(final Tag tag, final AsynchronousChannelGroup ignore)
	{
		getBackend(tag).shutdown();
	}

	@MethodHookFor(method = "sun/nio/ch/AsynchronousChannelGroupImpl.shutdownNow()V", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void shutdownNow(final Tag tag, final AsynchronousChannelGroup ignore) throws IOException
	{
		getBackend(tag).shutdownNow();
	}

	@MethodHookFor(method = "sun/nio/ch/AsynchronousChannelGroupImpl.awaitTermination(JLjava/util/concurrent/TimeUnit;)Z", override = false,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean awaitTermination(final Tag tag, final AsynchronousChannelGroup ignore, final long timeout, final TimeUnit unit) throws InterruptedException
	{
		// The backend takes only milliseconds, so the timeout is converted with truncation: 2
		// SECONDS becomes 2000, and 999 MICROSECONDS becomes 0.
		return getBackend(tag).awaitTermination(TimeUnit.MILLISECONDS.convert(timeout, unit));
	}

	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		static ExecutorService getDefaultGroupExecutor()
		{
			return ThreadPool.getDefault().executor();
		}

		static int getDefaultGroupSize()
		{
			return ThreadPool.getDefault().poolSize();
		}
	}
}
