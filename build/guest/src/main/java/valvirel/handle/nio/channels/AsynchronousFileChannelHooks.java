/*
 * Routes the guest's AsynchronousFileChannel implementation methods to a host
 * AsynchronousFileChannelBackend kept in each channel object's tag. newAsynchronousFileChannel is
 * the entry point: it picks the implementation class from the file-system type, allocates an
 * instance and stores the backend in its tag, and every hook then reaches that backend through
 * getBackend. Future-returning hooks wrap the backend's HostFuture with
 * FutureHooks.newPendingFuture, while handler-taking hooks wrap the guest CompletionHandler in a
 * CompletionHandlerGuestAccessorImpl and return nothing. The Unix and Windows groups of hooks do
 * the same work and differ only in which implementation class they target.
 */
package valvirel.handle.nio.channels;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileLock;
import java.util.concurrent.Future;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.io.FileBackend;
import valvirel.host.nio.channels.AsynchronousChannelUtils.HostFuture;
import valvirel.host.nio.channels.AsynchronousFileChannelBackend;

@Inaccessible
@SuppressWarnings("unused")
public final class AsynchronousFileChannelHooks {

	/**
	 * Set on the first newAsynchronousFileChannel call and reused afterwards, so the
	 * implementation class is chosen once for the whole run.
	 */
	private static ObjectAccess<AsynchronousFileChannel> fileChannelImpl;

	private static AsynchronousFileChannelBackend getBackend(Tag tag) {
		// Only valid for channels built by newAsynchronousFileChannel; another tag reference type
		// makes this cast throw ClassCastException.
		return (AsynchronousFileChannelBackend)tag.reference;
	}

	public static AsynchronousFileChannel newAsynchronousFileChannel(
			AsynchronousFileChannelBackend backend)
	{
		if (fileChannelImpl == null) {
			// The Unix check comes first, and both the NT and Win32 file systems map to the same
			// Windows implementation class.
			String implType = null;
			if (FileBackend.isUnixFileSystem()) {
				implType = "sun.nio.ch.SimpleAsynchronousFileChannelImpl";
			} else if (FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem()) {
				implType = "sun.nio.ch.WindowsAsynchronousFileChannelImpl";
			} else {
				IO.fail("Unsupported operating system type");
			}
			// The class is looked up through the bootstrap class loader, the loader used for the
			// sun.nio.ch implementation types.
			fileChannelImpl = new ObjectAccess<>(
					IO, BootstrapClassLoader.getBootstrapClassLoader(), implType);
		}
		// The backend goes into the tag before the object is returned, so every hook that later
		// runs on this object finds its backend.
		final AsynchronousFileChannel fileChannelObject = fileChannelImpl.allocateInstance();
		Tag tag = TagAccessor.getTag(fileChannelObject);
		tag.reference = backend;
		return fileChannelObject;
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.isOpen()Z",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static boolean isOpen(Tag tag, AsynchronousFileChannel impl) {
		return getBackend(tag).isOpen();
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.lock(JJZ)" +
					"Ljava/util/concurrent/Future;",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static Future<FileLock> lock(
			Tag tag, AsynchronousFileChannel impl, long position, long size, boolean shared)
	{
		// The channel and the boxed position, size and shared flag are passed to the backend
		// together with the lock request as one array.
		final Object[] savedAsyncState = new Object[] { impl, position, size, shared };
		HostFuture future = getBackend(tag).lock(position, size, shared, savedAsyncState);
		// HostFuture is turned into a guest Future through FutureHooks, and the unchecked cast
		// gives it the FileLock type the hooked signature returns.
		return (Future<FileLock>)FutureHooks.newPendingFuture(future);
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.lock(JJZLjava/lang/Object;" +
					"Ljava/nio/channels/CompletionHandler;)V",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static void lock(
			Tag tag, AsynchronousFileChannel impl, long position, long size, boolean shared,
			Object attachment, CompletionHandler handler)
	{
		// Built the same way as in the Future-returning lock, so both lock forms pass the backend
		// the same state.
		final Object[] savedAsyncState = new Object[] { impl, position, size, shared };
		// The guest handler is wrapped before being passed on, and the attachment is handed to the
		// backend unchanged.
		getBackend(tag).lock(
				position, size, shared, attachment, new CompletionHandlerGuestAccessorImpl(handler),
				savedAsyncState);
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.read(Ljava/nio/ByteBuffer;J)" +
					"Ljava/util/concurrent/Future;",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static Future<Integer> read(
			Tag tag, AsynchronousFileChannel impl, ByteBuffer dst, long position)
	{
		// The guest buffer is replaced by its backend through GuestChannelUtils, so the host reads
		// into that backend at the given position.
		HostFuture future = getBackend(tag).read(GuestChannelUtils.getBackend(dst), position);
		return (Future<Integer>)FutureHooks.newPendingFuture(future);
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.read(Ljava/nio/ByteBuffer;J" +
					"Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static void read(
			Tag tag, AsynchronousFileChannel impl, ByteBuffer dst, long position,
			Object attachment, CompletionHandler handler)
	{
		// Same buffer translation as the Future form, but the result arrives through the wrapped
		// handler instead of a returned Future.
		getBackend(tag).read(
				GuestChannelUtils.getBackend(dst), position, attachment,
				new CompletionHandlerGuestAccessorImpl(handler));
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.write(Ljava/nio/ByteBuffer;J)" +
					"Ljava/util/concurrent/Future;",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static Future<Integer> write(
			Tag tag, AsynchronousFileChannel impl, ByteBuffer src, long position)
	{
		// Mirrors read: the source buffer's backend is handed to the host, and the resulting
		// HostFuture is wrapped for the guest.
		HostFuture future = getBackend(tag).write(GuestChannelUtils.getBackend(src), position);
		return (Future<Integer>)FutureHooks.newPendingFuture(future);
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AsynchronousFileChannelImpl.write(Ljava/nio/ByteBuffer;J" +
					"Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS }
	)
	public static void write(
			Tag tag, AsynchronousFileChannel impl, ByteBuffer src, long position,
			Object attachment, CompletionHandler handler)
	{
		// Mirrors the handler form of read, with the attachment passed through unchanged.
		getBackend(tag).write(
				GuestChannelUtils.getBackend(src), position, attachment,
				new CompletionHandlerGuestAccessorImpl(handler));
	}

	//
	// Unix-specific AsynchronousFileChannel implementation methods
	//

	@MethodHookFor(
			override = false, method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.close()V",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS }
	)
	public static void close(Tag tag, AsynchronousFileChannel impl) throws IOException {
		// Closing goes wholly to the backend, and any IOException it throws reaches the guest
		// caller.
		getBackend(tag).close();
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.size()J",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS }
	)
	public static long size(Tag tag, AsynchronousFileChannel impl) throws IOException {
		// The size comes straight from the backend; this hook keeps no size of its own.
		return getBackend(tag).size();
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.truncate(J)" +
					"Ljava/nio/channels/AsynchronousFileChannel;",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS }
	)
	public static AsynchronousFileChannel truncate(Tag tag, AsynchronousFileChannel impl, long size)
			throws IOException
	{
		// Truncation is done on the backend, and impl is then returned so the call yields the same
		// channel, as AsynchronousFileChannel.truncate does.
		getBackend(tag).truncate(size);
		return impl;
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.force(Z)V",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS }
	)
	public static void force(Tag tag, AsynchronousFileChannel impl, boolean metaData)
			throws IOException
	{
		// metaData is passed to the backend unchanged.
		getBackend(tag).force(metaData);
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.tryLock(JJZ)" +
					"Ljava/nio/channels/FileLock;",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS }
	)
	public static FileLock tryLock(
			Tag tag, AsynchronousFileChannel impl, long position, long size, boolean shared)
			throws IOException
	{
		// The Unix and Windows tryLock hooks share the same FileLockImplHooksJava7Plus helper,
		// which gets the guest channel together with its backend.
		return FileLockImplHooksJava7Plus.tryLock(
				impl, position, size, shared, getBackend(tag));
	}

	//
	// Windows-specific AsynchronousFileChannel implementation methods
	//

	@MethodHookFor(
			override = false, method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.close()V",
			jre = { ORACLE_7, ORACLE_8 }, os = WINDOWS
	)
	public static void WindowsAsynchronousFileChannelImpl_close(
			Tag tag, AsynchronousFileChannel impl) throws IOException
	{
		// Same as the Unix close; the name differs only because the hook targets the Windows
		// implementation class.
		getBackend(tag).close();
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.size()J",
			jre = { ORACLE_7, ORACLE_8 }, os = WINDOWS
	)
	public static long WindowsAsynchronousFileChannelImpl_size(Tag tag, AsynchronousFileChannel impl)
			throws IOException
	{
		// Same as the Unix size, for the Windows implementation class.
		return getBackend(tag).size();
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.truncate(J)" +
					"Ljava/nio/channels/AsynchronousFileChannel;",
			jre = { ORACLE_7, ORACLE_8 }, os = WINDOWS
	)
	public static AsynchronousFileChannel WindowsAsynchronousFileChannelImpl_truncate(
			Tag tag, AsynchronousFileChannel impl, long size) throws IOException
	{
		// As in the Unix truncate, impl is returned after the backend truncates.
		getBackend(tag).truncate(size);
		return impl;
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.force(Z)V",
			jre = { ORACLE_7, ORACLE_8 }, os = WINDOWS
	)
	public static void WindowsAsynchronousFileChannelImpl_force(
			Tag tag, AsynchronousFileChannel impl, boolean metaData) throws IOException
	{
		// Same as the Unix force, for the Windows implementation class.
		getBackend(tag).force(metaData);
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.tryLock(JJZ)" +
					"Ljava/nio/channels/FileLock;",
			jre = { ORACLE_7, ORACLE_8 }, os = WINDOWS
	)
	public static FileLock WindowsAsynchronousFileChannelImpl_tryLock(
			Tag tag, AsynchronousFileChannel impl, long position, long size, boolean shared)
			throws IOException
	{
		// Same helper as the Unix tryLock, so both platforms produce their file locks the same
		// way.
		return FileLockImplHooksJava7Plus.tryLock(
				impl, position, size, shared, getBackend(tag));
	}

	//
	// sun.nio.ch.FileDispatcherImpl methods
	//

	@MethodHookFor(
			override = false, method = "sun/nio/ch/FileDispatcherImpl.init()V",
			jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS }
	)
	public static void init(Tag tag, Class<?> ignore) {
	}

}
