/*
 * Opens zip and jar files for the guest and wraps the host ZipFile, looking entries up by name
 * through a ZipEntryCache. openZip and openJar check filesystem rules for the path before building
 * the host file and this wrapper; entries leave only as ZipEntryBackend objects, whether from
 * getEntry or from EnumerationBackend and its static helpers, and getInputStream hands back a
 * ZipFileInputStreamBackend. When the opened file is the container's rt.jar, located once in the
 * static initializer, its manifest is read at construction with the Virtual- version keys renamed
 * and served in place of META-INF/MANIFEST.MF.
 */
package valvirel.host.util.zip;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.cache.Item;
import valvirel.core.cache.Pair;
import valvirel.core.cache.ZipEntryCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;

/**
 * The internal Oceanic class which has container-level access due to the package-private methods
 *
 * @see ZipEntryBackend
 * @see ZipFileInputStreamBackend
 */
@Inaccessible
public final class ZipFileBackend
{
    /*
     * Resolve the rt.jar path (if applicable)
     */
    private static final Path GUEST_RT_JAR;

    static {
        // GUEST_RT_JAR stays null unless oceanic.ContainerHome is set, the VirtualizeRTJarManifest
        // flag is on, and a non-empty rt.jar exists under lib or jre/lib of that home; null
        // disables manifest replacement for every file.
        Path rt_jar = null;
        String oceanicHome = Flag.getValue("oceanic.ContainerHome");

        if (oceanicHome != null && Flag.getBoolean("oceanic.VirtualizeRTJarManifest")) {
            File rt = new File(oceanicHome, "lib" + File.separatorChar + "rt.jar");

            if (!rt.isFile()) {
                rt = new File(oceanicHome, "jre" + File.separatorChar + "lib" + File.separatorChar + "rt.jar");
            }

            rt = rt.getAbsoluteFile();

            if (rt.isFile() && rt.length() > 0) {
                rt_jar = rt.toPath();
            }
        }

        GUEST_RT_JAR = rt_jar;
    }

    public static final String UTF_8 = StandardCharsets.UTF_8.name();

    // Remembers the last non-UTF-8 charset that was looked up
    private static Pair lastCustomCharset;
    /**
     * Guarded by the class lock of slowCharsetLookup; lastCustomCharset is replaced whole by a new
     * Pair rather than changed, so a reader gets name and charset from the same pair.
     */
    private static Map<String, Charset> previousCharsets;

    // Optimizations:
    private static MethodAccess<String[]> fastMetaInfEntryNames;

    /**
     * Converting in nextElement gives enumerated entries the same manifest replacement as entries
     * from getEntry.
     */
    static final class EnumerationBackend implements Enumeration
    {
        private final ZipFileBackend fileBackend;
        private final Enumeration hostEnum;

        EnumerationBackend(final ZipFileBackend backend, final Enumeration e)
        {
            this.fileBackend = backend;
            this.hostEnum = e;
        }

        @Override
        public boolean hasMoreElements()
        {
            return this.hostEnum.hasMoreElements();
        }

        @Override
        public Object nextElement()
        {
            final ZipEntry entry = (ZipEntry) this.hostEnum.nextElement();
            return this.fileBackend.toZipEntryBackend(entry);
        }
    }

    private final ZipFile       hostZipFile;

    private final ZipEntryCache entryCache;
    private byte[]              virtualManifest;
    
    /**
     * Holds the result of the first getMetaInfEntryNames call, a null result included, so a
     * non-null Item means the lookup is already done.
     */
    private Item                metaInfEntryNames;

    /**
     * Reads the manifest entry, up to 20 KiB, and returns it with Virtual-Specification-Version:
     * and Virtual-Implementation-Version: renamed to Specification-Version: and
     * Implementation-Version:; it returns null when the entry or its stream is missing or the data
     * fills the buffer.
     */
    private byte[] getVirtualManifest(ZipFile file) throws IOException
    {
        ZipEntry entry = this.entryCache.getEntry("META-INF/MANIFEST.MF");
        
        if (entry == null) {
            return null;
        }
        
        InputStream zin = file.getInputStream(entry);
        
        if (zin == null) {
            return null;
        }
        
        byte[] buffer = new byte[20 * 1024];
        int count = 0;
        
        // Loops until end of stream or a full buffer, since one read may return fewer bytes than
        // asked.
        for (; count < buffer.length; ) {
            int len = zin.read(buffer, count, buffer.length - count);
            
            if (len < 0) {
                break;
            }

            count += len;
        }

        zin.close();

        // A full buffer cannot be told apart from a longer manifest, so a manifest of exactly
        // 20480 bytes is refused just like a 30000-byte one, and the file then has no replacement.
        if (count == buffer.length) {
            // Stop, do not process with a partial data
            return null;
        }

        // Decoding here and getBytes below both use the platform default charset.
        String manifest = new String(buffer, 0, count);
        manifest = manifest.replace("Virtual-Specification-Version:", "Specification-Version:");
        manifest = manifest.replace("Virtual-Implementation-Version:", "Implementation-Version:");
        return manifest.getBytes();
    }
    
    ZipFileBackend(ZipFile hostFile, File file) throws IOException
    {
        this.hostZipFile = hostFile;

        // Must be set before getVirtualManifest(hostFile), which looks the manifest up through
        // this cache.
        this.entryCache = new ZipEntryCache(hostFile);

        // The cheap name suffix test runs first; the file must then be the same file as
        // GUEST_RT_JAR with the same size, and any IOException from these checks or from reading
        // leaves virtualManifest null so the file opens without replacement.
        if (GUEST_RT_JAR != null && file.getPath().endsWith("rt.jar")) {
            try {
                if (Files.isSameFile(GUEST_RT_JAR, file.toPath())
                        && Files.size(GUEST_RT_JAR) == file.length()) {
                    this.virtualManifest = getVirtualManifest(hostFile);
                }
            } catch (IOException e) {}
        }
    }

    /**
     * @return the virtual manifest
     */
    byte[] getVirtualManifest()
    {
        return this.virtualManifest;
    }

    /* JAF access check */
    private static void checkJafAccess(String name, int mode) throws IOException
    {
        // A leading jar:file:\ prefix is stripped, then the path is resolved against user.dir; an
        // already absolute path resolves to itself.
        String path, prefix = "jar:file:\\";

        if (name.startsWith(prefix)) {
            path = name.substring(prefix.length());
        } else {
            path = name;
        }

        final String userDir = System.getProperty("user.dir");

        String absolutePath;

        try {
            absolutePath = Paths.get(userDir).resolve(path).toString();
        } catch (InvalidPathException e) {
            throw new IOException(e);
        }

        // Check for read flag
        if (hasOpenedModeFor(mode, ZipFile.OPEN_READ) || hasOpenedModeFor(mode, ZipFile.OPEN_DELETE)) {
            // OPEN_DELETE also needs read permission; mode OPEN_READ | OPEN_DELETE, that is 5,
            // runs both this check and the write check below. A missing rule storage skips the
            // check, and a refusal reads exactly like a missing file.
            final FileSystemRuleStorage fs_rules =
                    (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

            if (fs_rules != null) {
                if (!fs_rules.canReadFrom(absolutePath)) {
                    throw new FileNotFoundException(name + " (No such file or directory)");
                }
            }
        }

        // Check for write flag
        if (hasOpenedModeFor(mode, ZipFile.OPEN_DELETE)) {
            // Only OPEN_DELETE, which removes the file after opening, requires write permission.
            final FileSystemRuleStorage fs_rules =
                    (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

            if (fs_rules != null) {
                if (!fs_rules.canWriteTo(absolutePath)) {
                    throw new FileNotFoundException(name + " (No such file or directory)");
                }
            }
        }
    }

    private static boolean hasOpenedModeFor(final int mode, final int flag)
    {
        return (mode & flag) != 0;
    }

    /**
     * @return concealed host class instead of the {@link ZipFile}
     */
    public static ZipFileBackend openZip(String name, int mode, String charsetName) throws IOException
    {
        // The rule check runs before the host ZipFile is constructed, so a refused path is never
        // opened.
        checkJafAccess(name, mode);

        final File file = new File(name);
        final ZipFile hostFile = new ZipFile(file, mode, toHostCharset(charsetName));

        return new ZipFileBackend(hostFile, file);
    }

    private static Charset toHostCharset(String charsetName)
    {
        // A null name yields a null Charset, passed unchanged to the ZipFile constructor.
        if (charsetName == null) {
            return null;
        }

        // Fast path for the most common charset
        if (charsetName.equals(UTF_8)) {
            return StandardCharsets.UTF_8;
        }

        // Reuse the last looked-up charset if the name matches
        Pair pair = lastCustomCharset;

        // Opening two files with ISO-8859-1 in a row takes the slow lookup once and then this
        // shortcut; alternating between two custom names goes through the synchronized map each
        // time.
        if (pair != null && charsetName.equals(pair.keyRef)) {
            return (Charset) pair.valueRef;
        }

        return slowCharsetLookup(charsetName);
    }

    private static synchronized Charset slowCharsetLookup(String charsetName)
    {
        if (previousCharsets == null) {
            previousCharsets = new HashMap<>();
        }

        Charset charset = previousCharsets.get(charsetName);

        if (charset == null) {
            try {
                // An UnsupportedCharsetException falls back to UTF-8, and that fallback is cached
                // under the requested name so later lookups skip forName.
                charset = Charset.forName(charsetName);
            } catch (UnsupportedCharsetException missing) {
                // Fall back to UTF-8 for unsupported charsets
                charset = StandardCharsets.UTF_8;
            }

            previousCharsets.put(charsetName, charset);
        }

        // Updated even on a map hit, so the most recent custom name is the one served without
        // locking.
        lastCustomCharset = new Pair(charsetName, charset);
        return charset;
    }

    public static ZipFileBackend openJar(String name, boolean verify, int mode) throws IOException
    {
        checkJafAccess(name, mode);

        final File file = new File(name);
        final JarFile hostFile = new JarFile(file, verify, mode);

        return new ZipFileBackend(hostFile, file);
    }

    public void free() throws IOException
    {
        this.hostZipFile.close();
    }

    public ZipFile getZipFile()
    {
        return this.hostZipFile;
    }

    // Convert an interface
    final ZipEntryBackend toZipEntryBackend(ZipEntry entry)
    {
        // A null host entry, as for a missing name, stays null instead of being wrapped.
        if (entry == null) {
            return null;
        }

        return new ZipEntryBackend(this, entry);
    }

    public Object getEntry(String name)
    {
        ZipEntry entry = this.entryCache.getEntry(name);
        return toZipEntryBackend(entry);
    }

    public ZipFileInputStreamBackend getInputStream(Object hostEntry) throws IOException
    {
        ZipEntryBackend backend = (ZipEntryBackend) hostEntry;
        InputStream hostStream;

        // The replacement manifest is served from memory instead of the host entry's data.
        if (backend.hasVirtualManifest()) {
            hostStream = backend.getVirtualManifestInputStream();
        } else {
            hostStream = this.hostZipFile.getInputStream(backend.entry);
        }

        return ZipFileInputStreamBackend.newBackend(hostStream);
    }

    public String getName()
    {
        return this.hostZipFile.getName();
    }

    public Enumeration entries()
    {
        final Enumeration e = this.hostZipFile.entries();

        if (e != null) {
            // Convert the entry interface
            return new EnumerationBackend(this, e);
        }

        return null;
    }

    public int size()
    {
        return this.hostZipFile.size();
    }

    public void close() throws IOException
    {
        try {
            this.free();
        } catch (Throwable e) {
            // Any Throwable other than an IOException is wrapped, so close only throws
            // IOException.
            if (!(e instanceof IOException)) {
                e = new IOException(e);
            }

            throw (IOException) e;
        }
    }

    public String getComment()
    {
        return this.hostZipFile.getComment();
    }

    public static boolean hasMoreElements(Object hostEnum)
    {
        return ((EnumerationBackend) hostEnum).hasMoreElements();
    }

    public static Object nextElement(Object hostEnum) throws NoSuchElementException
    {
        return ((EnumerationBackend) hostEnum).nextElement();
    }

    public String[] getMetaInfEntryNames()
    {
        if (!(this.hostZipFile instanceof JarFile)) {
            return null;
        }

        if (this.metaInfEntryNames != null) {
            return (String[]) this.metaInfEntryNames.value;
        }

        // Static, so it is built on the first call by any instance and shared afterwards.
        if (fastMetaInfEntryNames == null) {
            fastMetaInfEntryNames = new MethodAccess<>(BuiltInSelfTest.IO,
                    "java/util/jar/JarFile.getMetaInfEntryNames()[Ljava/lang/String;");
        }

        // When the host JarFile method can be invoked its answer is cached and returned; otherwise
        // the entries are scanned.
        if (fastMetaInfEntryNames.isSupported()) {
            String[] names = fastMetaInfEntryNames.invoke(this.hostZipFile);
            this.metaInfEntryNames = new Item(names);
            
            return names;
        }

        return slowGetMetaInfEntryNames();
    }

    // Fallback when the host method is not available
    private String[] slowGetMetaInfEntryNames()
    {
        // Without a META-INF/MANIFEST.MF entry the result is null and no scan happens.
        ZipEntry metaInfDir = this.entryCache.getEntry("META-INF/MANIFEST.MF");
        String[] savedNames = null;

        if (metaInfDir != null) {
            ArrayList names = null;
            final Enumeration allEntries = this.hostZipFile.entries();

            while (allEntries.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry) allEntries.nextElement();
                final String name = entry.getName();

                // The case-sensitive prefix test matches entries at any depth, such as
                // META-INF/MANIFEST.MF and META-INF/services/x.
                if (name.startsWith("META-INF/")) {
                    if (names == null) {
                        names = new ArrayList();
                    }

                    names.add(name);
                }
            }

            // An empty list becomes null, so this path never returns a zero-length array.
            if (names != null && names.size() > 0) {
                savedNames = (String[]) names.toArray(new String[names.size()]);
            }
        }

        // The result, null included, is cached so the scan runs at most once per instance.
        this.metaInfEntryNames = new Item(savedNames);
        return savedNames;
    }
}
