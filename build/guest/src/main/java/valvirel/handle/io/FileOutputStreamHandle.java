/*
 * Hooks for java.io.FileOutputStream that check paths on the way in and route the stream's native
 * work to host-side backends. The four path-taking constructors each get an enter hook that runs
 * the path through PathTraversalBackend and rejects it before the original body runs. The (File,
 * boolean) and (FileDescriptor) constructors get exit hooks that build a FileOutputStreamBackend
 * and store it in the stream's Tag. The write and close hooks then read that backend back from the
 * Tag. Each hook listed for a native either forwards to the backend or has an empty body.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.io.FileDescriptorBackend;
import valvirel.host.io.FileOutputStreamBackend;

@Inaccessible
public final class FileOutputStreamHandle {
	/**
	 * One message is shared by all four constructor checks, so a rejected path surfaces as the
	 * FileNotFoundException those constructors already declare.
	 */
	private static final String INVALID_FILE_PATH_MESSAGE = "Invalid file path";
	/**
	 * These handles reach FileDescriptor's int fd and long handle fields, which init_exit fills
	 * from the backend's values.
	 */
	private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.fd");
	private static final FieldAccess HANDLE_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.handle");
	
	/**
	 * A single backend instance does the path check for every constructor hook.
	 */
	static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

	/**
	 * The native ID setup is replaced by an empty body, since no native state is needed once I/O
	 * goes through the backend.
	 */
	@MethodHookFor(
				method = "java/io/FileOutputStream.initIDs()V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void initIDs(Tag tag, Class<?> ignore) { }
	
	@MethodHookFor(
				method = "java/io/FileOutputStream.initNatives()V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void initNatives(Tag tag, Class<?> ignore) { }

	@EnterHookFor(
				method = "java/io/FileOutputStream.<init>(Ljava/lang/String;)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init(Tag tag, FileOutputStream prime, String path)
			throws FileNotFoundException {
		// A null path gets no check; it is left to the original constructor to handle.
		if (path == null) return Action.NOP;
		// A rejected path throws before the original constructor body runs, so no stream state is
		// built for it.
		if (!pathTraversalBackend.verifyAndApplyAction(path))
			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		return Action.NOP;
	}
	
	@EnterHookFor(
				method = "java/io/FileOutputStream.<init>(Ljava/lang/String;Z)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init(Tag tag, FileOutputStream prime, String path, boolean append)
			throws FileNotFoundException {
		if (path == null) return Action.NOP;
		if (!pathTraversalBackend.verifyAndApplyAction(path))
			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		return Action.NOP;
	}
	
	@EnterHookFor(
				method = "java/io/FileOutputStream.<init>(Ljava/io/File;)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init(Tag tag, FileOutputStream prime, File file)
			throws FileNotFoundException {
		if (file == null) return Action.NOP;
		// The File is reduced to a path string through FileHandle, then given the same check the
		// String constructors use.
		String path = FileHandle.getPathRefForTaint(file);
		if (!pathTraversalBackend.verifyAndApplyAction(path))
			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		return Action.NOP;
	}
	
	@EnterHookFor(
				method = "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init_enter(Tag tag, FileOutputStream prime, File file, boolean append)
			throws FileNotFoundException {
		if (file == null) return Action.NOP;
		String path = FileHandle.getPathRefForTaint(file);
		if (!pathTraversalBackend.verifyAndApplyAction(path))
			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);		
		return Action.NOP;
	}
	
	/**
	 * The backend is stored in this stream's Tag first, because write and close read it from
	 * there. The descriptor's Tag is set next, so a later FileOutputStream(FileDescriptor) built
	 * on the same descriptor can find the FileDescriptorBackend.
	 */
	@ExitHookFor(
				method = "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void init_exit(Tag tag, FileOutputStream prime, File file, boolean append)
			throws FileNotFoundException {
		try {
			FileOutputStreamBackend fosBackend = new FileOutputStreamBackend(FileHandle.getBackend(file), append);
			tag.reference = fosBackend;
			
			FileDescriptorBackend fdBackend = fosBackend.getFDBackend();
			FileDescriptor fd = PrivilegedAccessor.getFd(prime);
			TagAccessor.getTag(fd).reference = fdBackend;
			// The backend's descriptor number and handle are copied into the guest FileDescriptor,
			// so the guest sees the same values the backend holds.
			FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
			HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
		} catch (Throwable t) {
			// Any failure, checked or not, is rethrown as an unchecked exception.
			ThrowableHooks.rethrowAsUncheckedException(t);
		}
	}
	
	/**
	 * The new stream wraps the FileDescriptorBackend already attached to the descriptor's Tag, so
	 * streams built on one descriptor share one descriptor backend.
	 */
	@ExitHookFor(
				method = "java/io/FileOutputStream.<init>(Ljava/io/FileDescriptor;)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void init(Tag tag, FileOutputStream prime, FileDescriptor fd) {
		try {
			// This expects the descriptor's Tag to carry a FileDescriptorBackend, as init_exit
			// leaves it.
			FileDescriptorBackend fdBackend = (FileDescriptorBackend) TagAccessor.getTag(fd).reference;
			FileOutputStreamBackend fosBackend = new FileOutputStreamBackend(fdBackend);
			tag.reference = fosBackend;
		} catch (Throwable t) {
			ThrowableHooks.rethrowAsUncheckedException(t);
		}
	}
	
	/**
	 * The open natives are given empty bodies, because the target is attached in the constructor
	 * exit hooks.
	 */
	@MethodHookFor(
				method = "java/io/FileOutputStream.open(Ljava/lang/String;)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void open(Tag tag, FileOutputStream prime, String path) throws FileNotFoundException { }

	@MethodHookFor(
				method = "java/io/FileOutputStream.openAppend(Ljava/lang/String;)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void openAppend(Tag tag, FileOutputStream prime, String path) throws FileNotFoundException { }

	@MethodHookFor(
				method = "java/io/FileOutputStream.open(Ljava/lang/String;Z)V",
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void open(Tag tag, FileOutputStream prime, String path, boolean append) throws FileNotFoundException { }
	
	@MethodHookFor(
				method = "java/io/FileOutputStream.write(I)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void write(Tag tag, FileOutputStream prime, int oneByte) throws IOException {
		// The cast relies on a constructor exit hook having stored the backend in this Tag.
		FileOutputStreamBackend fosBackend = (FileOutputStreamBackend) tag.reference;
		fosBackend.write(oneByte);
	}

	@MethodHookFor(
				method = "java/io/FileOutputStream.writeBytes([BII)V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void writeBytes(Tag tag, FileOutputStream prime, byte[] buffer, int offset, int count)
			throws IOException {
		// The older three-argument native is handled by the six-argument form with append set to
		// false.
		writeBytes(tag, prime, buffer, offset, count, false);
	}

	@MethodHookFor(
				method = "java/io/FileOutputStream.writeBytes([BIIZ)V",
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void writeBytes(Tag tag, FileOutputStream prime, byte[] buffer, int offset, int count, boolean append)
			throws IOException {
		if (buffer == null) throw new NullPointerException();
		// end can overflow. For example, offset 2147483647 with count 1 wraps to a negative end,
		// which the end < 0 test below rejects.
		int end = offset + count;
		if (offset < 0 || count < 0 || end < 0 || end > buffer.length) throw new IndexOutOfBoundsException();
		// A zero count passes validation but returns before the backend is touched.
		if (count == 0) return;
		FileOutputStreamBackend fosBackend = (FileOutputStreamBackend) tag.reference;
		fosBackend.write(buffer, offset, count);
	}
	
	/**
	 * This runs as an exit hook, so the backend is closed only after the original close() has
	 * returned.
	 */
	@ExitHookFor(
				method = "java/io/FileOutputStream.close()V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void close(Tag tag, FileOutputStream prime) throws IOException {
		FileOutputStreamBackend fosBackend = (FileOutputStreamBackend) tag.reference;
		fosBackend.close();
	}

	@MethodHookFor(
				method = "java/io/FileOutputStream.close0()V",
				jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
				os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void close0(Tag tag, FileOutputStream prime) throws IOException {
		// The native close is replaced by marking the descriptor's fd as -1. The backend itself is
		// closed in the close() exit hook.
		PrivilegedAccessor.close(prime.getFD());
	}
	
	/**
	 * This nested accessor reads FileOutputStream.fd and writes FileDescriptor.fd through the
	 * sylara PrivilegedAccessor base.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
	
		private static FileDescriptor getFd(FileOutputStream prime) { return prime.fd; }

		private static void close(FileDescriptor prime) { prime.fd = -1; }
	}
}
