/*
 * Routes java.util.zip.ZipFile, its inner ZipFileInputStream and parts of JarFile to host-side
 * backends. Each hook receives a Tag for the guest object, and TagAccess stores or fetches that
 * object's backend under it. The constructor hooks open the archive on the host (openZip for zips,
 * openJar for jars) and store the backend; the later hooks (getEntry, getInputStream, entries,
 * size, close and others) fetch it by tag and delegate. Streams are allocated without running a
 * constructor and are tagged with their own stream backend. Enumerations wrap a host enumeration
 * and turn each host entry into a guest ZipEntry through ZipEntryHooks.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.TagAccess;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.util.zip.ZipFileBackend;
import valvirel.host.util.zip.ZipFileInputStreamBackend;

/** Hooks for java.util.zip.ZipFile
 *
 */
@Inaccessible
public final class ZipFileHooks {

	/**
	 * Charset classes whose names start with this prefix keep their own name when passed to the
	 * host; see toHostCharsetName.
	 */
	private final static String RI_CHARSET_PACKAGE = "sun.nio.cs.";

	/**
	 * Filled on the first call of getStandardCharsetsUtf8 and then compared by identity, not by
	 * equals.
	 */
	private static Charset standardCharsetsUtf8;

	/**
	 * Returns the backend that ZipFile_init, ZipFile_init2 or JarFile_init stored for this tag;
	 * all ZipFile and JarFile hooks below reach the host through it.
	 */
	public static ZipFileBackend getBackend(Tag tag) {
		return getZipFileTag().getReference(tag);
	}

	static void setBackend(Tag tag, ZipFileBackend backend) {
		getZipFileTag().setReference(tag, backend);
	}

	/**
	 * Returns the stream backend that newInputStream stored for a guest stream; the
	 * ZipFileInputStream hooks use it.
	 */
	static ZipFileInputStreamBackend getZipStreamBackend(Tag tag) {
		return getZipFileInputStreamTag().getReference(tag);
	}

	/**
	 * Returns null when the host gave no stream. Otherwise it returns a fresh guest
	 * ZipFileInputStream whose hooked methods forward to the backend.
	 */
	static InputStream newInputStream(ZipFile file, ZipFileInputStreamBackend backend) {
		if (backend == null) {
			return null;
		}
		// Built once, on first need, through the bootstrap loader, because the inner class belongs
		// to java.util.zip.
		if (inputStreamImpl == null) {
			inputStreamImpl = new ObjectAccess<InputStream>(BuiltInSelfTest.IO,
					BootstrapClassLoader.getBootstrapClassLoader(), "java.util.zip.ZipFile$ZipFileInputStream");
		}
		// allocateInstance skips the real constructor, so the stream has no native state and
		// depends on its tag alone.
		InputStream stream = inputStreamImpl.allocateInstance();
		// Without this line, read, skip, available and close on the new stream would find no
		// backend through getZipStreamBackend.
		getZipFileInputStreamTag().setReference(stream, backend);
		return stream;
	}

	private static ObjectAccess<InputStream> inputStreamImpl;

	private static ObjectAccess<Enumeration> enumerationImpl;

	private static TagAccess<ZipFileBackend> zipFileTag;

	private static TagAccess<ZipFileInputStreamBackend> zipFileInputStreamTag;

	/**
	 * Untyped accessor: host enumerations are held as plain Objects, unlike the typed zip and
	 * stream tags.
	 */
	private static TagAccess getHostEnumerationTag() {
		if (hostEnumerationTag == null) {
			hostEnumerationTag = new TagAccess(BuiltInSelfTest.IO);
		}
		return hostEnumerationTag;
	}

	private static TagAccess<ZipFileBackend> getZipFileTag() {
		if (zipFileTag == null) {
			zipFileTag = new TagAccess<ZipFileBackend>(BuiltInSelfTest.IO, ZipFileBackend.class);
		}
		return zipFileTag;
	}

	private static TagAccess<ZipFileInputStreamBackend> getZipFileInputStreamTag() {
		if (zipFileInputStreamTag == null) {
			zipFileInputStreamTag = new TagAccess<ZipFileInputStreamBackend>(BuiltInSelfTest.IO, ZipFileInputStreamBackend.class);
		}
		return zipFileInputStreamTag;
	}

	private static TagAccess hostEnumerationTag;

	/**
	 * Looks up a host enumeration stored under a tag; newEnumeration wraps host enumerations
	 * directly and does not use this.
	 */
	static Object getEnumeratorBackend(Tag tag) {
		return getHostEnumerationTag().getReference(tag);
	}

	/**
	 * Wraps the host enumeration returned by the backend; a null host enumeration yields null and
	 * no wrapper.
	 */
	static Enumeration newEnumeration(ZipFile file, Object hostEnum) {
		if (hostEnum == null) {
			return null;
		}
		return new Enumeration() {
			// keeps the zip file reachable while the enumeration is in use
			private final ZipFile __file = file;

			public boolean hasMoreElements() {
				return ZipFileBackend.hasMoreElements(hostEnum);
			}

			public Object nextElement() {
				// Each host entry becomes a new guest ZipEntry, so two passes give distinct
				// objects for the same entry.
				Object hostEntry = ZipFileBackend.nextElement(hostEnum);
				return ZipEntryHooks.newZipEntry(hostEntry);
			}
		};
	}

	/* ZipFile.java */

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.startsWithLocHeader()Z",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean startsWithLocHeader(Tag tag, ZipFile file) {
		// Always answers true without reading the file; the host backend does the archive
		// handling.
		return true;
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.checkZip()Z",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.IBM_6, JREInfo.ORACLE_6, JREInfo.ORACLE_7,
			JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean checkZip(Tag tag, ZipFile impl) {
		// Always reports a valid zip; the guest check is not run.
		return true;
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.<init>(Ljava/io/File;ILjava/nio/charset/Charset;)V",
		jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ZipFile_init(Tag tag, ZipFile zipFile, File file, int mode, Charset charset)
			throws IOException
	{
		// The security check comes first, so JarFile instances also get the read and delete checks
		// before the early return.
		checkSecurityManager(file, mode);
		// JarFile backends are opened in JarFile_init with the verify flag, so the archive is not
		// opened twice here.
		if (zipFile instanceof JarFile) {
			return;
		}
		openZip(tag, zipFile, file, mode, toHostCharsetName(charset));
	}

	private static void checkSecurityManager(File file, int mode) {
		SecurityManager sm = System.getSecurityManager();
		// With no security manager installed there is nothing to check.
		if (sm == null) {
			return;
		}

		String name = file.getPath();
		sm.checkRead(name);
		// Delete permission is required only when the caller asked for the file to be deleted on
		// close.
		if ((mode & ZipFile.OPEN_DELETE) != 0) {
			sm.checkDelete(name);
		}
	}

	private static void openZip(Tag tag, ZipFile zipFile, File file, int mode, String hostCharsetName)
			throws IOException
	{
		// The host gets only the path string, the mode bits and a charset name; the guest File and
		// Charset objects stay on the guest side.
		ZipFileBackend backend = ZipFileBackend.openZip(file.getPath(), mode, hostCharsetName);
		setBackend(tag, backend);
	}

	/**
	 * UTF-8 is found by identity with StandardCharsets.UTF_8. A null charset gives null. A charset
	 * whose class getClassLoaderSafe reports a loader for, and whose name lies outside
	 * sun.nio.cs., also falls back to UTF-8; otherwise the charset's own name is sent. Example: an
	 * application charset class maps to UTF_8, while a sun.nio.cs class with no loader reported
	 * sends its own name.
	 */
	private static String toHostCharsetName(Charset charset) {
		if (charset == getStandardCharsetsUtf8()) {
			return ZipFileBackend.UTF_8;
		}
		if (charset == null)
			return null;
		Class clazz = charset.getClass();
		if (ClassHandle.getClassLoaderSafe(clazz) != null && !clazz.getName().startsWith(RI_CHARSET_PACKAGE)) {
			return ZipFileBackend.UTF_8;
		}
		return charset.name();
	}

	private static Charset getStandardCharsetsUtf8() {
		if (standardCharsetsUtf8 != null) {
			return standardCharsetsUtf8;
		}
		// Reads the static field StandardCharsets.UTF_8 reflectively; a null result is reported
		// through BuiltInSelfTest.IO.
		FieldAccess<Charset> access = new FieldAccess<Charset>(BuiltInSelfTest.IO,
			"java/nio/charset/StandardCharsets.UTF_8");
		standardCharsetsUtf8 = access.getObject(null);
		if (standardCharsetsUtf8 == null) {
			BuiltInSelfTest.IO.fail("Could not access StandardCharsets.UTF_8");
		}
		return standardCharsetsUtf8;
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.getEntry(Ljava/lang/String;)Ljava/util/zip/ZipEntry;",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static ZipEntry getEntry(Tag tag, ZipFile file, String name) {
		// A missing name gives null from the backend, which is passed on as null instead of a
		// wrapped entry.
		Object hostEntry = getBackend(tag).getEntry(name);
		if (hostEntry == null) {
			return null;
		}
		return ZipEntryHooks.newZipEntry(hostEntry);
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.getInputStream(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static InputStream getInputStream(Tag tag, ZipFile file, ZipEntry zipEntry)
			throws IOException
	{
		ZipFileBackend b = getBackend(tag);
		// The guest ZipEntry is mapped back to this backend's host entry, so entries from getEntry
		// or entries() can be read here.
		ZipFileInputStreamBackend backend = b.getInputStream(ZipEntryHooks.getHostEntry(b, zipEntry));
		// A null stream backend gives null.
		return newInputStream(file, backend);
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.getName()Ljava/lang/String;",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static String getName(Tag tag, ZipFile file) {
		return getBackend(tag).getName();
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.entries()Ljava/util/Enumeration;",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static Enumeration entries(Tag tag, ZipFile file) {
		// The host enumeration is wrapped so each nextElement yields guest ZipEntry objects.
		Object hostEnum = getBackend(tag).entries();
		return newEnumeration(file, hostEnum);
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.size()I",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static int size(Tag tag, ZipFile file) {
		return getBackend(tag).size();
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.close()V",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void close(Tag tag, ZipFile file)
			throws IOException
	{
		// Closes the host archive only; streams opened earlier keep their own backends and tags.
		getBackend(tag).close();
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.initIDs()V",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void initIDs(Tag tag, Class<?> cls) {
		/* do nothing */
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.getComment()Ljava/lang/String;",
		jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static String getComment(Tag tag, ZipFile file) {
		return getBackend(tag).getComment();
	}

	/* ZipFile$ZipFileInputStream.java */

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile$ZipFileInputStream.read([BII)I",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static int read(Tag tag, InputStream zipStream, byte[] b, int off, int len)
			throws IOException
	{
		// The stream's backend was bound to its tag in newInputStream; the bytes land straight in
		// b from off, up to len.
		return getZipStreamBackend(tag).read(b, off, len);
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile$ZipFileInputStream.read()I",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static int read(Tag tag, InputStream zipStream)
			throws IOException
	{
		return getZipStreamBackend(tag).read();
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile$ZipFileInputStream.skip(J)J",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static long skip(Tag tag, InputStream zipStream, long n)
			throws IOException
	{
		return getZipStreamBackend(tag).skip(n);
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile$ZipFileInputStream.available()I",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static int available(Tag tag, InputStream zipStream)
			throws IOException
	{
		return getZipStreamBackend(tag).available();
	}

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile$ZipFileInputStream.close()V",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void close(Tag tag, InputStream zipStream)
			throws IOException
	{
		// Closing the stream backend leaves the archive backend open; ZipFile.close is hooked
		// separately.
		getZipStreamBackend(tag).close();
	}

	/* JarFile.java */

	@MethodHookFor(
		override = false,
		method = "java/util/jar/JarFile.getMetaInfEntryNames()[Ljava/lang/String;",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static String[] getMetaInfEntryNames(Tag tag, JarFile file) {
		// JarFile uses the host's META-INF name list instead of scanning the entries itself.
		return getBackend(tag).getMetaInfEntryNames();
	}

	@ExitHookFor(
		override = false,
		method = "java/util/jar/JarFile.<init>(Ljava/io/File;ZI)V",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void JarFile_init(Tag tag, JarFile jarFile, File file, boolean verify, int mode) throws IOException {
		// Every JarFile gets its backend here, because both ZipFile constructor hooks return early
		// for JarFile instances; the verify flag is passed to the host.
		ZipFileBackend backend = ZipFileBackend.openJar(file.getPath(), verify, mode);
		setBackend(tag, backend);
	}

	// Constructor without charset, as found in older JREs

	@MethodHookFor(
		override = false,
		method = "java/util/zip/ZipFile.<init>(Ljava/io/File;I)V",
		jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
		os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ZipFile_init2(Tag tag, ZipFile zipFile, File file, int mode) throws IOException {
		// OPEN_READ must be set and only OPEN_READ and OPEN_DELETE may appear. Example: 1 or 5
		// pass; 4 fails with "Illegal mode: 0x4" (no read bit); 3 fails because bit 2 is extra.
		if ((mode & ZipFile.OPEN_READ) == 0 || (mode & ~(ZipFile.OPEN_READ | ZipFile.OPEN_DELETE)) != 0)
			throw new IllegalArgumentException("Illegal mode: 0x" + Integer.toHexString(mode));
		checkSecurityManager(file, mode);
		if (zipFile instanceof JarFile) {
			return;
		}
		// This constructor takes no charset, so the host is always told UTF-8.
		openZip(tag, zipFile, file, mode, ZipFileBackend.UTF_8);
	}
}
