/*
 * Gives each FileDescriptor a FileDescriptorBackend stored in its Tag's reference field, and
 * answers descriptor queries by reading that backend back. The constructor hooks attach a fresh
 * backend after construction ends. The standardStream hooks build a descriptor, copy the backend's
 * fd number and handle into the private fields, and then tag it. The JavaIOFileDescriptorAccess
 * get and set hooks read and write the backend's values instead of the descriptor's fields. Each
 * hook that casts tag.reference depends on one of these creation paths having tagged that
 * descriptor first, or it fails with a NullPointerException.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.SyncFailedException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.host.io.FileDescriptorBackend;

/**
 * Handles java.io.FileDescriptor
 */
@Inaccessible
public final class FileDescriptorHandle {
	/**
	 * Built once and reused by both standardStream hooks to write the private fd and handle fields
	 * of descriptors they create.
	 */
	private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.fd");
	private static final FieldAccess HANDLE_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.handle");

	@MethodHookFor( method = "java/io/FileDescriptor.initIDs()V" )
	public static void initIDs(Tag tag, Class type) {

	}

	/**
	 * Runs after the no-argument constructor finishes and gives the descriptor a backend created
	 * without a descriptor value.
	 */
	@ExitHookFor( method = "java/io/FileDescriptor.<init>()V" )
	public static void init(Tag tag, FileDescriptor prime) {
		FileDescriptorBackend fdBackend = new FileDescriptorBackend();
		tag.reference = fdBackend;
	}

	/**
	 * Passes the constructor's int straight to the backend, which then owns that value for later
	 * get and set calls.
	 */
	@ExitHookFor( method = "java/io/FileDescriptor.<init>(I)V" )
	public static void init(Tag tag, FileDescriptor prime, int fdVal) {
		FileDescriptorBackend fdBackend = new FileDescriptorBackend(fdVal);
		tag.reference = fdBackend;
	}

	/**
	 * Limited to Windows on Oracle JRE 4 to 8; the two-argument variant below has no such limit in
	 * its annotation.
	 */
	@MethodHookFor( method = "java/io/FileDescriptor.standardStream(I)Ljava/io/FileDescriptor;",
			os = {OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8} )
	public static FileDescriptor standardStream(Tag tag, Class type, int fdVal) {
		FileDescriptorBackend fdBackend = FileDescriptorBackend.standardStream(fdVal);
		FileDescriptor fd = new FileDescriptor();
		// The private fields get the backend's values so that JRE code reading fd or handle
		// directly sees the same numbers as the backend.
		FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
		HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
		Tag fdTag = TagAccessor.getTag(fd);
		// Any backend attached earlier to this new descriptor, such as by the constructor hook, is
		// replaced with the standard-stream backend.
		fdTag.reference = fdBackend;
		return fd;
	}

	@MethodHookFor( method = "java/io/FileDescriptor.standardStream(ILjava/lang/String;)Ljava/io/FileDescriptor;" )
	public static FileDescriptor standardStream(Tag tag, Class type, int fdVal, String s ) {
		FileDescriptorBackend fdBackend = FileDescriptorBackend.standardStream(fdVal);
		FileDescriptor fd = new FileDescriptor();
		FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
		HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
		Tag fdTag = TagAccessor.getTag(fd);
		fdTag.reference = fdBackend;
		return fd;
	}

	@InvokeHookFor( method = "sun/misc/JavaIOFileDescriptorAccess.set(Ljava/io/FileDescriptor;I)V" )
	public static void javaIOFileDescriptorAccessSet(Object thisRef, FileDescriptor desc, int fd) {
		Tag fdTag = TagAccessor.getTag(desc);
		// Throws ClassCastException if the tag holds some other object, and NullPointerException
		// on the next line if it holds nothing.
		FileDescriptorBackend fdBackend = (FileDescriptorBackend) fdTag.reference;
		// Changes only the backend; the descriptor's own fd field is not written here.
		fdBackend.javaIOFDAccessSet(fd);
	}

	@InvokeHookFor( method = "sun/misc/JavaIOFileDescriptorAccess.get(Ljava/io/FileDescriptor;)I" )
	public static int javaIOFileDescriptorAccessGet(Object thisRef, FileDescriptor desc) {
		Tag fdTag = TagAccessor.getTag(desc);
		FileDescriptorBackend fdBackend = (FileDescriptorBackend) fdTag.reference;
		// Returns the backend's value, which can differ from the private fd field if that field
		// was set elsewhere.
		return fdBackend.javaIOFDAccessGet();
	}

	@InvokeHookFor( method = "sun/misc/JavaIOFileDescriptorAccess.setHandle(Ljava/io/FileDescriptor;J)V" )
	public static void javaIOFileDescriptorAccessSetHandle(Object thisRef, FileDescriptor desc, long handleLong) {
		Tag fdTag = TagAccessor.getTag(desc);
		FileDescriptorBackend fdBackend = (FileDescriptorBackend) fdTag.reference;
		// Changes only the backend's handle; the private handle field is left unchanged.
		fdBackend.javaIOFDAccessSetHandle(handleLong);
	}

	@InvokeHookFor( method = "sun/misc/JavaIOFileDescriptorAccess.getHandle(Ljava/io/FileDescriptor;)J" )
	public static long javaIOFileDescriptorAccessGetHandle(Object thisRef, FileDescriptor desc) {
		Tag fdTag = TagAccessor.getTag(desc);
		FileDescriptorBackend fdBackend = (FileDescriptorBackend) fdTag.reference;
		return fdBackend.javaIOFDAccessGetHandle();
	}

	/**
	 * IBM JREs get the usual fixed descriptor numbers: 0 for stdin here, then 1 for stdout and 2
	 * for stderr below.
	 */
	@MethodHookFor( method = "java/io/FileDescriptor.getStdinFD()I",
			jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8} )
	public static int getStdinFD(Tag tag, Class type) {
		return 0;
	}

	@MethodHookFor( method = "java/io/FileDescriptor.getStdoutFD()I",
			jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8} )
	public static int getStdoutFD(Tag tag, Class type) {
		return 1;
	}

	@MethodHookFor( method = "java/io/FileDescriptor.getStderrFD()I",
			jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8} )
	public static int getStderrFD(Tag tag, Class type) {
		return 2;
	}

	@MethodHookFor( method = "java/io/FileDescriptor.sync()V" )
	public static void sync(Tag tag, FileDescriptor prime) throws SyncFailedException {
		// Uses the tag passed to the hook instead of looking it up, and passes on any
		// SyncFailedException from the backend.
		FileDescriptorBackend fdBackend = (FileDescriptorBackend) tag.reference;
		fdBackend.sync();
	}

	@MethodHookFor( method = "java/io/FileDescriptor.valid()Z" )
	public static boolean valid(Tag tag, FileDescriptor prime) {
		FileDescriptorBackend fdBackend = (FileDescriptorBackend) tag.reference;
		// Validity comes only from the backend, not from the private fd field.
		return fdBackend.valid();
	}
}
