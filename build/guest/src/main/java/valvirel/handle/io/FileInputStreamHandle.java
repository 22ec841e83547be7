/*
 * Checks file paths before a FileInputStream is built, then routes reading, skipping, available
 * and close to a FileInputStreamBackend stored in the stream's Tag. For a File argument, the enter
 * hook rejects bad paths and the exit hook builds the backend from the File's backend. The exit
 * hook then tags the stream's FileDescriptor with the backend's descriptor backend and copies its
 * fd and handle into the private fields. A stream built from an existing FileDescriptor reuses
 * that descriptor's backend. Every hook in this class is limited to Linux, Solaris and Windows on
 * Oracle JRE 4 to 8.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import valvirel.host.io.FileInputStreamBackend;

/**
 * Handles java.io.FileInputStream
 */
@Inaccessible
public final class FileInputStreamHandle {
	/**
	 * Message of the FileNotFoundException thrown when the path check rejects a path.
	 */
	private static final String INVALID_FILE_PATH_MESSAGE =  "Invalid file path";
	private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.fd");
	private static final FieldAccess HANDLE_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.handle");
	/**
	 * One instance is shared by both enter hooks that check paths.
	 */
	static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

	@MethodHookFor( method = "java/io/FileInputStream.initIDs()V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static void initIDs(Tag tag, Class ignore) {

	}

	@EnterHookFor( method = "java/io/FileInputStream.<init>(Ljava/lang/String;)V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static Action init(Tag tag, FileInputStream prime, String path) throws FileNotFoundException {
		// A null path is let through unchecked, and the hook returns the same NOP as for an
		// accepted path.
		if( path == null ) {
			return Action.NOP;
		}
		// A rejected path stops the constructor with FileNotFoundException before it goes any
		// further.
		if( !pathTraversalBackend.verifyAndApplyAction(path )) throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		return Action.NOP;
	}

	@EnterHookFor( method = "java/io/FileInputStream.<init>(Ljava/io/File;)V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static Action init_enter(Tag tag, FileInputStream prime, File file) throws FileNotFoundException {
		if( file == null ) {
			return Action.NOP;
		}
		// The path to check comes from FileHandle.getPathRefForTaint, not from calling a File
		// method directly.
		String path = FileHandle.getPathRefForTaint(file);
		if( !pathTraversalBackend.verifyAndApplyAction(path) ) throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		return Action.NOP;
	}

	@ExitHookFor( method = "java/io/FileInputStream.<init>(Ljava/io/File;)V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static void init_exit(Tag tag, FileInputStream prime, File file) throws FileNotFoundException {
		// Any failure, checked or not, is rethrown through
		// ThrowableHooks.rethrowAsUncheckedException.
		try {
			FileInputStreamBackend fisBackend = new FileInputStreamBackend(FileHandle.getBackend(file));
			tag.reference = fisBackend;
			FileDescriptorBackend fdBackend = fisBackend.getFDBackend();
			// The stream's private fd field is read through the nested accessor, because the hook
			// has no other route to that descriptor.
			FileDescriptor fd = PrivilegedAccessor.getFd(prime);
			// The descriptor is tagged before its fields are written, so FileDescriptorHandle
			// hooks on it find the same backend this stream reads through.
			TagAccessor.getTag(fd).reference = fdBackend;
			FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
			HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
		} catch( Throwable t ) {
			ThrowableHooks.rethrowAsUncheckedException(t);
		}
	}

	@ExitHookFor( method = "java/io/FileInputStream.<init>(Ljava/io/FileDescriptor;)V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static void init(Tag tag, FileInputStream prime, FileDescriptor fd) {
		try {
			// The descriptor's backend is shared with the new stream, not copied, so both see the
			// same backend object.
			FileDescriptorBackend fdBackend = (FileDescriptorBackend) TagAccessor.getTag(fd).reference;
			FileInputStreamBackend fisBackend = new FileInputStreamBackend(fdBackend);
			tag.reference = fisBackend;
		} catch( Throwable t ) {
			ThrowableHooks.rethrowAsUncheckedException(t);
		}
	}

	/**
	 * The body is empty; the backend is built by the File constructor's exit hook instead.
	 */
	@MethodHookFor( method = "java/io/FileInputStream.open(Ljava/lang/String;)V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static void open(Tag tag, FileInputStream prime, String path) throws FileNotFoundException {

	}

	@MethodHookFor( method = "java/io/FileInputStream.read()I",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static int read(Tag tag, FileInputStream prime) throws IOException {
		// Depends on a constructor exit hook having stored the backend, or the cast or read fails.
		FileInputStreamBackend fisBackend = (FileInputStreamBackend) tag.reference;
		return fisBackend.read();
	}

	@MethodHookFor( method = "java/io/FileInputStream.readBytes([BII)I",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static int readBytes(Tag tag, FileInputStream prime, byte[] buffer, int offset, int count) throws IOException {
		if( buffer == null ) {
			throw new NullPointerException();
		}
		// The bounds test catches int overflow through end < 0. For example, offset 10 and count
		// Integer.MAX_VALUE wrap to a negative end and throw. With buffer length 8, offset 4 and
		// count 5, end is 9, which is more than 8 and also throws.
		int end = offset + count;
		if( (offset < 0) || (count < 0) || (end < 0) || (end > buffer.length) ) {
			throw new IndexOutOfBoundsException();
		}
		// A zero-length request returns 0 without touching the backend, even if the stream is
		// closed.
		if( count == 0 ) {
			return 0;
		}
		FileInputStreamBackend fisBackend = (FileInputStreamBackend) tag.reference;
		return fisBackend.read(buffer, offset, count);
	}

	@MethodHookFor( method = "java/io/FileInputStream.available()I",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static int available(Tag tag, FileInputStream prime) throws IOException {
		FileInputStreamBackend fisBackend = (FileInputStreamBackend) tag.reference;
		return fisBackend.available();
	}

	/**
	 * An exit hook, so the backend is closed after the JRE's own close body has run.
	 */
	@ExitHookFor( method = "java/io/FileInputStream.close()V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static void close(Tag tag, FileInputStream prime) throws IOException {
		FileInputStreamBackend fisBackend = (FileInputStreamBackend) tag.reference;
		fisBackend.close();
	}

	@MethodHookFor( method = "java/io/FileInputStream.close0()V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static void close0(Tag tag, FileInputStream prime) throws IOException {
		// Only marks the descriptor's fd field as -1; the backend is left as it is and is closed
		// by the exit hook above.
		PrivilegedAccessor.close(prime.getFD());
	}

	@MethodHookFor( method = "java/io/FileInputStream.skip(J)J",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static long skip(Tag tag, FileInputStream prime, long amount) throws IOException {
		FileInputStreamBackend fisBackend = (FileInputStreamBackend) tag.reference;
		return fisBackend.skip(amount);
	}

	/**
	 * Reads and writes the JRE's private fd fields directly, kept in a subclass of
	 * sylara.unsafe.PrivilegedAccessor.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static FileDescriptor getFd(FileInputStream prime) {
			return prime.fd;
		}

		private static void close(FileDescriptor prime) {
			// -1 is the value a FileDescriptor holds once it no longer refers to an open
			// descriptor.
			prime.fd = -1;
		}

	}

}
