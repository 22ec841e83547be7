/*
 * Supplies javac, through the javax.tools JavaFileManager interface, with class files drawn from a
 * guest class loader, the agent jar and the bootstrap path, and collects the compiled output in
 * memory. javac calls list() once per package it needs, and the result merges several sources into
 * one map keyed by class name. getJavaFileForInput resolves single classes through the
 * ClassLoaderReference. getJavaFileForOutput records every class javac writes in generatedClasses,
 * which callers read back with getGeneratedClasses once compilation is done. Jar listings are
 * cached per jar in a static map that all instances share, while the snapshot of loaded classes
 * and the opened zip files belong to one instance.
 */
package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.FileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.InputStreamUtils;

@Inaccessible
@SuppressWarnings("unchecked")
public class JavacFileManager implements JavaFileManager {
    /**
     * Per-jar cache from package name to that package's class listing; its map is created on the
     * first save, and instances come only from getCache, which locks the class to guard the shared
     * static FILE_CACHE.
     */
    static final class FileCache {
        private HashMap<String, PackageCache> cache;

        public synchronized void savePackage(final String packName, final ArrayList<AbstractClassFile> list) {
            if (this.cache == null) {
                this.cache = new HashMap<String, PackageCache>();
            }
            this.cache.put(packName, new PackageCache(list));
        }

        /**
         * Returns true when a listing was saved for the package, even an empty one, so the caller
         * skips rescanning the jar; false means the caller must scan it and save the result.
         */
        public synchronized boolean writeToMap(final String packName, final HashMap<String, AbstractClassFile> classes) {
            if (this.cache != null) {
                final PackageCache result = this.cache.get(packName);

                if (result != null) {
                    return result.writeToMap(classes);
                }
            }

            return false;
        }

        /**
         * Creates the cache for a jar on first request, so every later caller for the same File
         * gets the same instance and its saved listings.
         */
        public static synchronized FileCache getCache(final File file) {
            FileCache result = JavacFileManager.FILE_CACHE.get(file);

            if (result == null) {
                result = new FileCache();
                JavacFileManager.FILE_CACHE.put(file, result);
            }

            return result;
        }
    }

    /**
     * Holds one package's listing, which is used as given and not copied.
     */
    static final class PackageCache {
        private final ArrayList<AbstractClassFile> cache;

        PackageCache(final ArrayList<AbstractClassFile> list) {
            this.cache = list;
        }

        /**
         * Adds only names not already in the map, so entries from earlier sources survive; it
         * reports true even for a null list, which FileCache takes to mean the package is cached.
         */
        public boolean writeToMap(final HashMap<String, AbstractClassFile> classes) {
            if (this.cache != null) {
                for (int i = 0; i < this.cache.size(); i++) {
                    final AbstractClassFile clazz = this.cache.get(i);
                    final String name = clazz.getName();

                    if (!classes.containsKey(name)) {
                        classes.put(clazz.getName(), clazz);
                    }
                }
            }

            return true;
        }
    }

    static JavaCompiler getJavaCompiler() {
        return JavacCompilerLoader.getJavaCompiler();
    }

    /**
     * A null options list leaves the system compiler on its defaults; otherwise source and target
     * are both pinned to the version the loader reports.
     */
    static Iterable<String> getJavaCompilerOptions() {
        if (JavacCompilerLoader.isUsingSystemCompiler()) {
            return null;
        }

        return Arrays.asList("-source", JavacCompilerLoader.getSourceAndTargetVersion(),
                             "-target", JavacCompilerLoader.getSourceAndTargetVersion(),
                             "-XDuseUnsharedTable=true");
    }

    protected static final char URL_TOKEN_SEPARATOR = '/';

    /**
     * Both package names are read from real classes, so list() can compare them exactly with the
     * package names javac asks for.
     */
    private static final String valvirelCoreArmrPatchPackage = CodeImpl.class.getPackage().getName();
    private static final String sylaraUnsafePackage = Inaccessible.class.getPackage().getName();
    /**
     * Created on the first getClassLoader call and then shared by all instances.
     */
    private static DummyClassLoader dummyClassLoader;
    private static final File VALVIREL_JAR_FILE;
    private static final ZipFile VALVIREL_JAR;
    private static final Map<File, FileCache> FILE_CACHE;

    static {
        ZipFile valvirelJar = null;
        File valvirelFile = null;

        try {
            final Environment environment = Environment.getEnvironment();
            valvirelFile = environment.getAgentJarFile();
            valvirelJar = new ZipFile(valvirelFile);
        }

        catch (Exception failed) {
            BuiltInSelfTest.ARMR.fail(failed);
        }

        VALVIREL_JAR = valvirelJar;
        VALVIREL_JAR_FILE = valvirelFile;
        FILE_CACHE = new HashMap<File, FileCache>();
    }

    private final ClassLoaderReference classLoaderBackend;
    private final String[] imports;
    private final String currentClass;
    private final String currentPackage;
    private final byte[] currentBytecode;
    private HashMap<String, GeneratedClassBuffer> generatedClasses;
    private HashMap<File, ZipFile> openZipFiles;
    private Class[] loadedGuestClasses;

    /**
     * Trims the caller's imports array in place; function must contain a '.', since the class is
     * the text before the first one, so "com/foo/Bar.run(I)V" gives currentClass "com.foo.Bar" and
     * currentPackage "com.foo", while a class with no package gives a null currentPackage.
     */
    protected JavacFileManager(final ClassLoaderReference loader,
                               final String[] imports,
                               final String function,
                               final byte[] bytecode) {
        this.classLoaderBackend = loader;

        for (int i = 0; i < imports.length; i++) {
            imports[i] = imports[i].trim();
        }

        this.imports = imports;
        this.currentClass = function.substring(0, function.indexOf('.')).replace('/', '.');
        this.currentPackage = (this.currentClass.contains(".") ? this.currentClass.substring(0, this.currentClass.lastIndexOf('.')) : null);
        this.currentBytecode = bytecode;
    }

    public static JavacFileManager getInstance(final ClassLoaderReference loader,
                                               final String[] imports,
                                               final String function,
                                               final byte[] bytecode) {
        // Java 9+ hosts get their own file manager implementation.
        return JREInfo.getHostInfo().isJava9Plus() ?
                new Javac9FileManager(loader, imports, function, bytecode) :
                new JavacFileManager(loader, imports, function, bytecode);
    }

    /**
     * Fetched once per instance on first use, so classes loaded after that call are not seen by
     * this manager.
     */
    private Class[] getAllLoadedClasses() {
        if (this.loadedGuestClasses == null) {
            this.loadedGuestClasses = Recompiler.getRecompiler().getAllLoadedClasses();
        }

        return this.loadedGuestClasses;
    }

    /**
     * Turns a binary name into a resource path, for example "a.b.C" into "a/b/C.class", and
     * returns null when the loader has no such resource.
     */
    static byte[] getClassFile(final ClassLoaderReference clr, final String className) throws IOException {
        final String classFile = className.replace('.', '/').concat(".class");
        final InputStream stream = ClassLoaderSupport.getResourceAsStream(clr, classFile);

        if (stream == null) {
            return null;
        }

        return InputStreamUtils.getBytes(stream);
    }

    /**
     * Null until javac has asked for its first output file.
     */
    public HashMap<String, GeneratedClassBuffer> getGeneratedClasses() {
        return this.generatedClasses;
    }

    /**
     * For AbstractClassFile objects this compares class names only, so two wrappers of the same
     * class count as the same file.
     */
    @Override
    public boolean isSameFile(final FileObject left, final FileObject right) {
        return left.equals(right);
    }

    /**
     * javac gets a loader that finds no classes and no resources, whatever location it asks for.
     */
    @Override
    public ClassLoader getClassLoader(final Location location) {
        if (JavacFileManager.dummyClassLoader == null) {
            JavacFileManager.dummyClassLoader = new DummyClassLoader();
        }

        return JavacFileManager.dummyClassLoader;
    }

    /**
     * Only this manager's own file objects have a known binary name; any other object yields null.
     */
    @Override
    public String inferBinaryName(final Location location, final JavaFileObject file) {
        if (file instanceof AbstractClassFile) {
            return ((AbstractClassFile)file).getName();
        }

        return null;
    }

    @Override
    public boolean handleOption(final String option, final Iterator iterator) {
        return false;
    }

    @Override
    public boolean hasLocation(final Location location) {
        return false;
    }

    /**
     * Location and kind are ignored; the class is looked up only through the guest loader backend,
     * and null tells javac it does not exist.
     */
    @Override
    public JavaFileObject getJavaFileForInput(final Location location, final String className, final JavaFileObject.Kind kind) throws IOException {
        // We search the class loader backend for the class file and wrap
        // its bytecode in a custom JavaFileObject.
        final byte[] bytecode = JavacFileManager.getClassFile(this.classLoaderBackend, className);

        if (bytecode != null) {
            return new BytecodeClass(className, bytecode);
        }

        return null;
    }

    /**
     * Location, kind and sibling are ignored; a second output with the same class name replaces
     * the earlier buffer in the map.
     */
    @Override
    public JavaFileObject getJavaFileForOutput(final Location location, final String className, final JavaFileObject.Kind kind, final FileObject obj) throws IOException {
        if (this.generatedClasses == null) {
            this.generatedClasses = new HashMap<String, GeneratedClassBuffer>();
        }

        final GeneratedClassBuffer file = new GeneratedClassBuffer(className);
        this.generatedClasses.put(className, file);

        return file;
    }

    @Override
    public FileObject getFileForInput(final Location location, final String packageName, final String relativeName) throws IOException {
        return null;
    }

    @Override
    public FileObject getFileForOutput(final Location location, final String packageName, final String relativeName, final FileObject sibling) throws IOException {
        return null;
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public int isSupportedOption(final String option) {
        return -1;
    }

    /**
     * Packages under renlera come only from the agent jar, and the two patch packages expose one
     * class each. For any other package, the current class is added first, then bootstrap classes,
     * then imports. Because no adder overwrites an entry, earlier sources win.
     */
    @Override
    public Iterable list(final Location location, final String packName, final Set kinds, final boolean recurse) throws IOException {
        // An empty package name or a recursive listing is only reported to the self test; the
        // listing still goes on.
        if (packName.length() == 0 || recurse) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
        }

        // Only class files are ever listed, so a request for sources alone gets nothing.
        if (!kinds.contains(JavaFileObject.Kind.CLASS)) {
            return Collections.emptyList();
        }

        // Matches "renlera" and its subpackages but not a package such as "renleraX".
        if (packName.equals("renlera") || packName.startsWith("renlera.")) {
            return listArmrClasses(packName);
        }

        if (packName.equals(JavacFileManager.valvirelCoreArmrPatchPackage)) {
            return listValvirelClass(CodeImpl.class);
        }

        if (packName.equals(JavacFileManager.sylaraUnsafePackage)) {
            return listValvirelClass(Inaccessible.class);
        }

        final HashMap<String, AbstractClassFile> classes = new HashMap<String, AbstractClassFile>();

        // The current class goes in first, so its bytecode takes precedence over any copy found on
        // the bootstrap path or through imports.
        if (this.currentPackage != null && this.currentPackage.equals(packName)) {
            classes.put(this.currentClass, new BytecodeClass(this.currentClass, this.currentBytecode));
        }

        addGuestBootstrapClasses(classes, packName);
        addGuestImportClasses(classes, packName);

        return classes.values();
    }

    /**
     * Adds classes that imports name directly inside packName; with packName "a.b", "a.b.C" adds
     * that class, "a.b.*" adds the whole package, and "a.b.c.D" or "a.bc.D" is skipped.
     */
    private void addGuestImportClasses(final HashMap<String, AbstractClassFile> classes, final String packName) {
        if (this.imports == null || this.imports.length == 0) {
            return;
        }

        final int packageLength = packName.length();

        for (String next : this.imports) {
            // A static import loses its prefix and its last segment, the member name, so "static
            // a.b.C.m" and "static a.b.C.*" both become the class "a.b.C".
            if (next.startsWith("static ")) {
                final int endIndex = next.lastIndexOf('.');
                next = next.substring("static ".length(), endIndex).trim();
            }

            // The character right after the prefix must be a dot, otherwise "a.b" would also match
            // "a.bc.D".
            if (!next.startsWith(packName) || next.length() <= packageLength ||
                next.charAt(packageLength) != '.') {
                continue;
            }

            if (next.lastIndexOf('.') != packageLength) {
                // We've got something deeper in the package hierarchy,
                // so skip it here.
                continue;
            }

            if (next.endsWith(".*")) {
                addGuestPackage(classes, packName);
            }

            else {
                addGuestClass(classes, next);
            }
        }
    }

    /**
     * Adds loaded non-kernel classes that sit directly in the package; the check is done on the
     * encoded package name against Class.getName, while the map key is the name from
     * NSLRSupport.getName.
     */
    private void addGuestPackage(final HashMap<String, AbstractClassFile> classes, final String packName) {
        final String encodedPackage = NSLRSupport.encodeName(packName);

        for (final Class clazz : getAllLoadedClasses()) {
            final String encodedName = clazz.getName();

            if (!ClassLoaderSupport.isKernelClass(clazz) && encodedName.startsWith(encodedPackage) &&
                encodedName.lastIndexOf('.') == encodedPackage.length()) {
                final String className = NSLRSupport.getName(clazz);

                if (!classes.containsKey(className)) {
                    classes.put(className, new LoadedClass(this.classLoaderBackend, className, clazz));
                }
            }
        }
    }

    /**
     * Resolves one named class through getJavaFileForInput; any failure, including a cast failure,
     * is dropped, so one unresolvable import does not stop the listing.
     */
    private void addGuestClass(final HashMap<String, AbstractClassFile> classes, final String className) {
        try {
            if (!classes.containsKey(className)) {
                final JavaFileObject classFile = getJavaFileForInput(StandardLocation.CLASS_PATH, className, JavaFileObject.Kind.CLASS);

                if (classFile != null) {
                    classes.put(className, (AbstractClassFile)classFile);
                }
            }
        }

        catch (final Throwable e) {
            // NOP
        }
    }

    /**
     * Reads the class from the agent jar rather than the guest loader, and returns an empty list
     * when the jar has no such entry.
     */
    private Iterable listValvirelClass(final Class clazz) {
        final String className = clazz.getName();
        final String resource = className.replace('.', '/').concat(".class");
        final ArrayList list = new ArrayList(1);
        final ZipEntry entry = JavacFileManager.VALVIREL_JAR.getEntry(resource);

        if (entry != null) {
            list.add(new ZipFileClass(this.classLoaderBackend, className, JavacFileManager.VALVIREL_JAR, entry));
        }

        return list;
    }

    /**
     * Bootstrap URLs are handled in order, and since no adder replaces an entry, the first URL
     * holding a class wins.
     */
    protected void addGuestBootstrapClasses(final HashMap<String, AbstractClassFile> classes, final String packName) {
        final URL[] urls = Environment.getEnvironment().getBootstrapURLs();

        for (final URL url : urls) {
            addClassesFromURL(classes, packName, url);
        }
    }

    /**
     * Classes in renlera packages come only from the agent jar, never from the guest loader or the
     * bootstrap path.
     */
    private Iterable listArmrClasses(final String packName) {
        final HashMap<String, AbstractClassFile> classes = new HashMap<String, AbstractClassFile>();
        addClassesFromZipFile(classes, packName, JavacFileManager.VALVIREL_JAR_FILE);

        return classes.values();
    }

    /**
     * For package "a.b" under root "/r" this lists "/r/a/b/"; listFiles gives null when that is no
     * directory, and nested class files such as Outer$Inner.class are listed as classes too.
     */
    private void addClassesFromRootDirectory(final HashMap<String, AbstractClassFile> classes, final String packName, final File rootDir) {
        final String subdirs = packName.replace('.', File.separatorChar) + File.separator;
        final File classDir = new File(rootDir.getPath() + File.separator + subdirs);
        final File[] contents = classDir.listFiles();

        if (contents == null || contents.length == 0) {
            return;
        }

        for (final File next : contents) {
            final String name = next.getName();

            if (!name.endsWith(".class")) {
                continue;
            }

            final String className = packName + '.' + name.substring(0, name.length() - ".class".length());

            if (!classes.containsKey(className)) {
                classes.put(className, new DirectoryClass(this.classLoaderBackend, className, next));
            }
        }
    }

    /**
     * A listing saved earlier is reused and may hold ZipFileClass objects bound to the ZipFile and
     * loader backend of the instance that first scanned the jar.
     */
    private void addClassesFromZipFile(final HashMap<String, AbstractClassFile> classes, final String packName, final File rootFile) {
        final FileCache fileCache = FileCache.getCache(rootFile);

        if (fileCache.writeToMap(packName, classes)) {
            return;
        }

        try {
            ZipFile zipFile;

            // Each instance opens a given jar at most once and keeps it open in openZipFiles,
            // because the ZipFileClass objects read from it later.
            if (this.openZipFiles == null) {
                zipFile = new ZipFile(rootFile);
                this.openZipFiles = new HashMap<File, ZipFile>();
                this.openZipFiles.put(rootFile, zipFile);
            }

            else {
                zipFile = this.openZipFiles.get(rootFile);

                if (zipFile == null) {
                    zipFile = new ZipFile(rootFile);
                    this.openZipFiles.put(rootFile, zipFile);
                }
            }

            final String subdirs = packName.replace('.', '/') + '/';
            final Enumeration entries = zipFile.entries();
            final ArrayList<AbstractClassFile> list = new ArrayList<AbstractClassFile>();

            while (entries.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry)entries.nextElement();
                final String name = entry.getName();

                // Keeps only direct children; with subdirs "a/b/", "a/b/C.class" passes while
                // "a/b/c/D.class" fails because a '/' follows the prefix.
                if (!name.startsWith(subdirs) || !name.endsWith(".class") || name.indexOf('/', subdirs.length()) >= 0) {
                    continue;
                }

                // "a/b/C.class" becomes "a.b.C".
                final String className = name.replace('/', '.').substring(0, name.length() - ".class".length());
                list.add(new ZipFileClass(this.classLoaderBackend, className, zipFile, entry));
            }

            // Saving before writing to the map lets writeToMap fill the caller's map from the
            // stored list; if reading the jar fails first, nothing is saved and the next call
            // scans again.
            fileCache.savePackage(packName, list);
            fileCache.writeToMap(packName, classes);
        }

        catch (final Exception failed) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
        }
    }

    /**
     * Jars and zips are picked by file suffix and directories by a filesystem check; any other
     * file is ignored.
     */
    private void addClassesFromURL(final HashMap<String, AbstractClassFile> classes, final String packName, final URL url) {
        final File file = getFileFromURL(url);

        if (file == null) {
            // No file on the filesystem for this URL, so skip it.
            return;
        }

        final String path = file.getPath();

        if (path.endsWith(".zip") || path.endsWith(".jar")) {
            addClassesFromZipFile(classes, packName, file);
        }

        else if (file.isDirectory()) {
            addClassesFromRootDirectory(classes, packName, file);
        }
    }

    /**
     * Converts a file: or jar:file: URL into a local File, returning null when the path is neither
     * an existing file nor a directory.
     */
    private File getFileFromURL(final URL url) {
        String file;

        try {
            // The whole URL text is decoded, so percent escapes become characters and a '+'
            // becomes a space.
            file = URLDecoder.decode(url.toString(), "UTF-8");
        }

        catch (UnsupportedEncodingException e) {
            return null;
        }

        int startIndex = 0;
        int endIndex = file.length();

        // For "jar:file:/x/y.jar!/a" the start moves past "jar:", the end stops at "!/", and
        // skipping "file:" then leaves "/x/y.jar".
        if (file.startsWith("jar:")) {
            startIndex = "jar:".length();

            final int endSuffix = file.indexOf("!" + JavacFileManager.URL_TOKEN_SEPARATOR);

            if (endSuffix > 0) {
                endIndex = endSuffix;
            }
        }

        if (file.startsWith("file:", startIndex)) {
            startIndex += "file:".length();
        }

        file = file.substring(startIndex, endIndex);

        final File fileRef = new File(file).getAbsoluteFile();

        if (!fileRef.isFile() && !fileRef.isDirectory()) {
            return null;
        }

        return fileRef;
    }

    /**
     * Base of every file object this manager returns; the URI is derived from the name, so "a.b.C"
     * with kind CLASS gives the relative URI "a/b/C.class", and equality is by class name only.
     */
    public static abstract class AbstractClassFile extends SimpleJavaFileObject {
        final ClassLoaderReference loaderBackend;
        final String className;

        AbstractClassFile(final ClassLoaderReference backend, final String className, final Kind kind) {
            super(URI.create(className.replace('.', '/').concat(kind.extension)), kind);
            this.loaderBackend = backend;
            this.className = className;
        }

        @Override
        public String getName() {
            return this.className;
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof AbstractClassFile) {
                return this.getName().equals(((AbstractClassFile)other).getName());
            }

            return false;
        }
    }

    /**
     * Each openInputStream call reads the entry again from the shared ZipFile, which has to be
     * still open.
     */
    public static final class ZipFileClass extends AbstractClassFile {
        private ZipFile zipFile;
        private ZipEntry entry;

        ZipFileClass(final ClassLoaderReference loaderBackend, final String className, final ZipFile zipFile, final ZipEntry entry) {
            super(loaderBackend, className, Kind.CLASS);
            this.zipFile = zipFile;
            this.entry = entry;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return this.zipFile.getInputStream(this.entry);
        }

        @Override
        public String toString() {
            return "ZipFileClass[" + this.className + "@" + this.zipFile.getName() + "]";
        }
    }

    /**
     * Reads the class file from disk again on every open.
     */
    public static final class DirectoryClass extends AbstractClassFile {
        private File file;

        DirectoryClass(final ClassLoaderReference loaderBackend, final String className, final File file) {
            super(loaderBackend, className, Kind.CLASS);
            this.file = file;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new FileInputStream(this.file);
        }

        @Override
        public String toString() {
            return "DirectoryClass[" + this.className + "@" + this.file + "]";
        }
    }

    /**
     * Serves bytes that are already in memory, holding the given array without copying it; it has
     * no loader backend.
     */
    public static final class BytecodeClass extends AbstractClassFile {
        private final byte[] classBytes;

        BytecodeClass(final String className, final byte[] classBytes) {
            super(null, className, Kind.CLASS);
            this.classBytes = classBytes;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new ByteArrayInputStream(this.classBytes);
        }

        @Override
        public String toString() {
            return "BytecodeClass[" + this.className + "]";
        }
    }

    /**
     * Gets bytecode lazily: first through the loader resource under Class.getName, then from the
     * recompiler, and at last an empty stream when neither source has it.
     */
    public static final class LoadedClass extends AbstractClassFile {
        private Class clazz;

        LoadedClass(final ClassLoaderReference backend, final String className, final Class clazz) {
            super(backend, className, Kind.CLASS);
            this.clazz = clazz;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            byte[] bytecode = JavacFileManager.getClassFile(this.loaderBackend, this.clazz.getName());

            if (bytecode == null) {
                final ClassFileInfo info = Recompiler.getRecompiler().getBytecodeForClass(this.clazz);

                if (info != null) {
                    bytecode = info.getBytesTrimmed();
                }

                else {
                    bytecode = new byte[0];
                }
            }

            return new ByteArrayInputStream(bytecode);
        }

        @Override
        public String toString() {
            return "LoadedClass[" + this.className + "@" + this.clazz.getClassLoader() + "]";
        }
    }

    /**
     * Collects one class that javac writes; its buffer exists only after openOutputStream has been
     * called, and getBytes relies on that having happened.
     */
    public static final class GeneratedClassBuffer extends AbstractClassFile {
        private ByteArrayOutputStream buffer;

        GeneratedClassBuffer(final String className) {
            super(null, className, Kind.CLASS);
        }

        public byte[] getBytes() {
            return this.buffer.toByteArray();
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            // Later opens return the same buffer, so further writes are appended rather than
            // starting over.
            if (this.buffer == null) {
                this.buffer = new ByteArrayOutputStream();
            }

            return this.buffer;
        }

        @Override
        public String toString() {
            return "GeneratedClassBuffer[" + this.className + "]";
        }
    }

    /**
     * Reports every class as not found and every resource as absent.
     */
    private static final class DummyClassLoader extends ClassLoader implements ValvirelClassLoader {
        @Override
        public Class loadClass(final String name) throws ClassNotFoundException {
            throw new ClassNotFoundException();
        }

        @Override
        public URL getResource(final String name) {
            return null;
        }

        @Override
        public Enumeration getResources(final String name) throws IOException {
            return new Vector(0).elements();
        }

        @Override
        public InputStream getResourceAsStream(final String name) {
            return null;
        }
    }

    /**
     * getCharContent returns the stored text whatever the flag is, and the URI ends in ".java"
     * because the kind is SOURCE.
     */
    public static final class SourceCodeBuffer extends AbstractClassFile {
        // Holds source text as a JavaFileObject of kind SOURCE.

        private String sourceCode;

        SourceCodeBuffer(final String className, final String sourceCode) {
            super(null, className, Kind.SOURCE);
            this.sourceCode = sourceCode;
        }

        @Override
        public CharSequence getCharContent(final boolean ignoreEncodingErrors) throws IOException {
            return this.sourceCode;
        }

        @Override
        public String toString() {
            return "SourceCodeBuffer[" + this.className + "]";
        }
    }
}
