/*
 * Provides the single bootstrap class loader of a container: it puts guest.jar first on its class
 * path and answers class and resource requests while hiding host classes and host resources from
 * guest code. Class requests pass through loadClass or loadGuestClass into loadClassUnsafe. That
 * method sends kernel and host names to the platform bootstrap loader and looks for every other
 * name on the class path and in endorsed jars. Defined bytes go through agent transformation and
 * the guest recompiler under one static lock. Resource lookups merge the class path with the
 * endorsed jars and filter the result through SafeEnumeration. The loader starts in a primordial
 * phase in which it records the non-host classes it returns, and goLive ends that phase once.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.cache.ZipEntryCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.InputStreamUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.StacklessExceptions;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.utils.ClassUtils;

/**
 * Bootstrap class loader of a container. It refuses to hand out kernel and
 * host classes and resources to the guest application.
 */
@Inaccessible
public final class BootstrapClassLoader extends CustomURLClassLoader implements ClassLoaderBackend {

    /**
     * Dotted name prefixes that mark a class as a host class; isObnonexHostClassSlow tests a name
     * against each of them with startsWith.
     */
    private static final String[] OBNONEX_HOST_PACKAGES = {
            ProGuardNames.SYLARA_UNSAFE_PACKAGE,
            ProGuardNames.VALVIREL_HOST_PACKAGE,
            ProGuardNames.VALVIREL_CORE_PACKAGE,
            ProGuardNames.VALVIREL_UNSAFE_PACKAGE
    };
    /**
     * First characters of the prefixes, so that isNotObnonexClassFast can reject most names with
     * one char comparison before any prefix scan.
     */
    private static final char SYLARA_FIRST_CHAR = ProGuardNames.SYLARA_UNSAFE_PACKAGE.charAt(0);
    private static final char VALVIREL_FIRST_CHAR = ProGuardNames.VALVIREL_PACKAGE.charAt(0);

    /**
     * Read once at class initialization; when false, getClassData throws without first logging an
     * assertion.
     */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /**
     * Read once from the flag. When false, findClassFromURLs does not search the class path for
     * names under DYNATRACE_AGENT_PACKAGE, and loadClassUnsafe skips its agent fallback.
     */
    private static final boolean SUPPORT_DYNATRACE = Flag.getBoolean("oceanic.SupportDynatrace");

    private static final String DYNATRACE_AGENT_PACKAGE = "com.dynatrace.diagnostics.agent.";
    private static final String BOOTSTRAP_CLASS_LOADER_ERROR = "Bootstrap class loader error";
    /**
     * One lock for the whole loader class, so transformation and definition of classes are
     * serialized across all threads; defineClassImpl takes it again inside
     * transformAndDefineClass, which works because Java monitors are reentrant.
     */
    private static final Object TRANSFORM_AND_DEFINE_CLASS_LOCK = new Object();

    private static final LogCategory LOG_CATEGORY = LogCategory.BOOTSTRAP_CLASSLOADER;

    /**
     * Returns the instance stored by init. Calling it before init reports a self-test failure and
     * throws, so isObnonexResource with a null URL depends on init having run.
     */
    public static BootstrapClassLoader getBootstrapClassLoader() {
        BootstrapClassLoader bootstrapClassLoader = BootstrapClassLoader.bootstrapClassLoader;

        if (bootstrapClassLoader != null) {
            return bootstrapClassLoader;
        } else {
            throw BuiltInSelfTest.CLASSLOADING.failWithThrow("no bootstrap class loader");
        }

    }

    /**
     * URL prefix of the guest jar under the oceanic.OceanicHome directory; isObnonexResource
     * treats any URL that starts with it as a host resource.
     */
    private final static String GUEST_JAR_URL;

    static {
        try {
            String oceanicHomeDir = Flag.getValue("oceanic.OceanicHome");
            URL fileURL = new File(oceanicHomeDir + File.separator + RuntimeEnvironment.GUEST_JAR_FILE).toURI().toURL();

            // Prefix of the URLs of all resources that are loaded from guest.jar
            GUEST_JAR_URL = "jar:" + fileURL.toString() + "!/";

        } catch (MalformedURLException e) {
            // A malformed home path makes the static initializer throw, which leaves the class
            // unusable.
            VMLog.__assert(false, e);
            throw new InternalError("Invalid URL for guest.jar");
        }
    }

    /**
     * Created lazily on first request and then kept; the synchronized method makes every caller
     * get the same binder.
     */
    @Override
    public synchronized NativeMethodBinder getNativeMethodBinder() {
        if (nativeMethodBinder == null) {
            nativeMethodBinder = new NativeMethodBinder(true);
        }
        return nativeMethodBinder;
    }

    @Override
    public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {

        // Double-checked creation: the volatile read returns an already published loader without
        // locking, and the second check under CREATE_LOCK keeps two threads from each creating
        // one.
        AnnotationClassLoader annotationClassLoader = this.annotationLoader;

        if (annotationClassLoader != null) {
            return annotationClassLoader;
        }

        synchronized (AnnotationClassLoader.CREATE_LOCK) {
            // test within synchronizer
            if (this.annotationLoader == null) {
                this.annotationLoader = new AnnotationClassLoader(containerReference, this);
            }
            annotationClassLoader = this.annotationLoader;
        }
        return annotationClassLoader;
    }

    @Override
    public void setClassData(Class clazz, ClassData data) {
        // ClassData is accepted only for classes this loader defined, or for annotation types from
        // the annotation loader. Arrays are unwrapped first, so A[][] of an annotation type A is
        // checked as A; any other class asserts and throws.
        final ClassLoader loader = clazz.getClassLoader();
        if (loader == this) {
            CLASS_DATA_CACHE.put(clazz, data);
            return;
        }
        if (loader == annotationLoader) {
            Class rootType = clazz;
            while (rootType.isArray()) {
                rootType = rootType.getComponentType();
            }
            if (rootType.isAnnotation()) {
                CLASS_DATA_CACHE.put(clazz, data);
                return;
            }
        }
        VMLog.__assert(false, "attempting to set ClassData for wrong class=" + clazz);
        throw new InternalError("Cannot set class data");
    }

    @Override
    public ClassData getClassData(Class clazz) {
        // A cache hit wins for any class. On a miss, classes of this loader and annotation types
        // of the annotation loader return null, meaning no data yet; every other class ends in an
        // exception.
        final ClassData data = CLASS_DATA_CACHE.get(clazz);
        if (data != null) {
            return data;
        }
        final ClassLoader loader = clazz.getClassLoader();
        if (loader == this) {
            return null;
        }
        if (loader == annotationLoader) {
            Class rootType = clazz;
            while (rootType.isArray()) {
                rootType = rootType.getComponentType();
            }
            if (rootType.isAnnotation()) {
                return null;
            }
        }
        // Reached only for annotation-loader classes that are not annotation types after
        // unwrapping but still implement Annotation; they get IllegalAccessError rather than
        // InternalError.
        if (loader == annotationLoader && Annotation.class.isAssignableFrom(clazz)) {
            if (IS_DEBUG) {
                VMLog.__assert(false, "should never ask for ClassData for host annotation proxy, class=" + clazz);
            }
            throw new IllegalAccessError("Attempted to reflect illegal class");
        }
        if (IS_DEBUG) {
            VMLog.__assert(false, "ClassData sought for illegal class=" + clazz);
        }
        throw new InternalError("Class data sought for illegal class");
    }


    /**
     * Result of registering this loader class as parallel capable; when false, every guest-facing
     * parallel method falls back to the guest's own lock or answers false.
     */
    private static final boolean PARALLEL_CAPABLE;
    private static final Object PARALLEL_CAPABLE_LOCK = new Object();
    /**
     * Guest loader classes registered as parallel capable, created on first registration and
     * guarded by PARALLEL_CAPABLE_LOCK; the weak keys let unloaded loader classes drop out.
     */
    private Set<Class> parallelCapableGuestClassLoaders;

    static {
        // registerAsParallelCapable registers the calling class, and it returns false unless all
        // its superclasses are registered too.
        PARALLEL_CAPABLE = ClassLoader.registerAsParallelCapable();
        VMLog.debug(LogCategory.PARALLEL_LOADING, "BootstrapClassLoader.class registered as parallel capable=" + PARALLEL_CAPABLE);
    }

    @Override
    public Object getClassLoadingLockForGuest(String name, Object realLock) {
        if (!PARALLEL_CAPABLE) {
            return realLock;
        }
        // A null name is rejected before the lock table is consulted.
        if (name == null) {
            throw new NullPointerException();
        }
        Object lock = super.getClassLoadingLock(name);
        if (lock == this) {
            lock = realLock;
        } else if (lock.getClass() != Object.class) {
            VMLog.error(LogCategory.PARALLEL_LOADING, "Illegal parallel lock class returned=" + lock.getClass());
        }
        return lock;
    }

    @Override
    public boolean registerAsParallelCapableForGuest(Class clazz, boolean parallelByDefault) {

        if (!PARALLEL_CAPABLE) {
            return false;
        }
        // Follows the platform rule for parallel loaders: a guest loader class joins only if its
        // direct superclass already joined, or if parallelByDefault is set. With parallelByDefault
        // false, B extending A fails until A has registered.
        synchronized (PARALLEL_CAPABLE_LOCK) {
            if (parallelCapableGuestClassLoaders == null) {
                parallelCapableGuestClassLoaders = Collections.newSetFromMap(new WeakHashMap<Class, Boolean>());
            }
            // Registration is only allowed if the superclass is already registered or the caller permits it
            if (parallelCapableGuestClassLoaders.contains(clazz.getSuperclass()) || parallelByDefault) {
                parallelCapableGuestClassLoaders.add(clazz);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isRegisteredAsParallelCapableForGuest(Class guestClassLoader) {
        if (!PARALLEL_CAPABLE) {
            return false;
        }
        synchronized (PARALLEL_CAPABLE_LOCK) {
            // No registration has happened yet, so nothing is registered.
            if (parallelCapableGuestClassLoaders == null) {
                return false;
            }
            return parallelCapableGuestClassLoaders.contains(guestClassLoader);
        }
    }

    /**
     * Shared empty results; the resource methods compare against them with equals to signal no
     * match without building a compound enumeration.
     */
    private static final Enumeration<URL> EMPTY_URL_ENUMERATION = new CompoundEnumeration<URL>(new Enumeration[0]);
    private static final Enumeration<String> EMPTY_STRING_ENUMERATION = new CompoundEnumeration<String>(new Enumeration[0]);
    /**
     * Kernel class list, fetched on the first init call and kept in a static field.
     */
    private static String[] lunicoreClasses = null;
    /**
     * True until goLive. While true, returnClass records classes and defineClassImpl skips proxy
     * initialization.
     */
    private boolean primordial = true;
    /**
     * Non-host classes returned during the primordial phase; goLive hands them out once and then
     * sets this to null.
     */
    private HashSet<Class<?>> primordiallyDefinedClasses;

    private final ContainerReference containerReference;
    private final Container container;
    /**
     * Parallel arrays in which endorsedUrls[i] is the jar whose entries endorsedJars[i] indexes;
     * addEndorsedJar replaces both with longer copies instead of changing them in place.
     */
    private URL[] endorsedUrls;
    private ZipEntryCache[] endorsedJars;
    /**
     * Filled by goLive from the boot info's endorsed package list.
     */
    private final HashSet<String> endorsablePackages = new HashSet<String>();
    /**
     * Guarded by synchronizing on the map itself.
     */
    private HashMap<String, Package> definedPackages = new HashMap<String, Package>(256, 0.75F);
    /**
     * ClassData per class, filled by setClassData, including through defineProcessedGuestClass.
     */
    private final ConcurrentHashMap<Class, ClassData> CLASS_DATA_CACHE = new ConcurrentHashMap<Class, ClassData>(2048, 0.75F, 1);
    private static BootstrapClassLoader bootstrapClassLoader; // singleton
    private ClassLoaderProxy proxy;
    /**
     * Volatile so the annotation loader can be published without locking readers; code reads it
     * into a local once before using it.
     */
    private volatile AnnotationClassLoader annotationLoader;
    private NativeMethodBinder nativeMethodBinder;

    @Inaccessible
    public abstract class SafeEnumeration<T> implements Enumeration<T> {
        String name;
        Enumeration<URL> source;
        T next;

        protected abstract T convert(String string) throws MalformedURLException;

        private SafeEnumeration(String name, Enumeration<URL> source) {
            this.name = name;
            this.source = source;
        }

        @Override
        public boolean hasMoreElements() {
            // An element buffered by an earlier call is reported before more of the source is
            // read.
            if (next != null) {
                return true;
            }
            if (source == null) {
                return false;
            }
            while (source.hasMoreElements()) {
                URL peek = source.nextElement();
                String peekString = peek.toString();
                // name is the requested resource, so a .class request in a host package directory
                // rejects every URL; otherwise each URL is judged by the guest jar prefix.
                if (!isObnonexResource(name, peekString)) {
                    try {
                        next = convert(peekString);
                        return true;
                    } catch (MalformedURLException e) {
                        // A URL that cannot be converted is logged and skipped, and the scan goes
                        // on with the next one.
                        VMLog.error(LOG_CATEGORY, e);
                    }
                }
            }
            // Dropping the source marks the end, so later calls return false at once.
            source = null;
            return false;
        }

        @Override
        public T nextElement() {
            if (hasMoreElements()) {
                T value = next;
                // Clearing the buffer is what moves the enumeration forward.
                next = null;
                return value;
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    @Override
    public final Package getPackage(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        Package p;
        synchronized (definedPackages) {
            p = definedPackages.get(name);
        }
        return p;
    }

    @Override
    public final Package[] getPackages() {
        Package[] ps;
        synchronized (definedPackages) {
            // Snapshot taken under the map lock, so the array does not change with later
            // definitions.
            ps = definedPackages.values().toArray(new Package[definedPackages.size()]);
        }
        return ps;
    }

    @Override
    public final Package definePackage(String name, String specTitle, String specVersion, String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) throws IllegalArgumentException {
        Package pkg = null;
        synchronized (definedPackages) {
            // Check and insert happen under one lock, so concurrent callers get the same Package,
            // and a second call for a name returns the first package with its attributes
            // unchanged; getPackage relocks the same monitor, which is reentrant.
            pkg = getPackage(name);
            if (pkg == null) {
                pkg = ClassUtils.newPackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase, this);
                definedPackages.put(name, pkg);
            }
        }
        return pkg;
    }

    /**
     * Creates the singleton bootstrap class loader, with guest.jar placed first on its class path.
     */
    static synchronized BootstrapClassLoader init(final ContainerReference containerReference, URL[] jars) {
        // Both the static instance and the container's loader must still be unset, so a second
        // call fails here.
        if (bootstrapClassLoader != null || containerReference.dereference().getBootstrapClassLoader() != null) {
            VMLog.__assert(false, "BootstrapClassLoader initialization failed.  Conflicting instances?");
            throw new InternalError("Bootstrap ClassLoader initialization error");
        }

        if (lunicoreClasses == null) {
            lunicoreClasses = HostProperties.getKernelClassList();
        }

        try {
            // The guest jar is put first, so its entries come before those of the given jars; for
            // jars {a.jar, b.jar} the class path becomes {guest jar, a.jar, b.jar}. If its URL
            // cannot be formed, the self test is told, and if that returns, the given jars are
            // used alone.
            File guestJar = RuntimeEnvironment.getInstance().loadGuestJar();
            URL guestJarUrl = new java.net.URL("jar:" + guestJar.toURI().toURL().toString() + "!/");

            final URL[] newJars = new URL[jars.length + 1];
            newJars[0] = guestJarUrl;
            System.arraycopy(jars, 0, newJars, 1, jars.length);
            jars = newJars;

        } catch (MalformedURLException failed) {
            BuiltInSelfTest.CLASSLOADING.fail(failed);
        }

        // The constructor repeats the uniqueness check; the container is then linked so lookups
        // through it find this loader.
        bootstrapClassLoader = new BootstrapClassLoader(containerReference, jars);
        containerReference.dereference().setBootstrapClassLoader(bootstrapClassLoader);
        return bootstrapClassLoader;
    }

    /**
     * Attaches the guest-specific ClassLoaderProxy; this may only happen once.
     */
    public void attachToPrime(Object obj) {
        // The proxy is attached once; a second attach, or an object that is not a
        // ClassLoaderProxy, throws InternalError.
        if (proxy != null) {
            VMLog.__assert(false, "BootstrapClassLoader is already attached to a proxy=" + proxy);
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        }
        if (!(obj instanceof ClassLoaderProxy)) {
            VMLog.__assert(false, "Incompatible proxy, proxy=" + obj);
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        }

        proxy = (ClassLoaderProxy) obj;
    }

    /**
     * Marks the bootstrap loader as live and returns a snapshot of the classes
     * that it has defined up to that point.
     */
    public synchronized Class<?>[] goLive() {
        // Runs only once; a second call asserts and throws.
        if (!primordial) {
            VMLog.__assert(false, "duplicate goLive() call");
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        }

        primordial = false;

        // Endorsed packages are taken from the boot info only at this point.
        final String[] endorsedPackages = this.containerReference.dereference().getBootInfo().getEndorsedPackages();
        if (endorsedPackages != null) {
            for (final String pack : endorsedPackages) {
                endorsablePackages.add(pack);
            }
        }

        // The collected classes are returned as an array and the set is released; returnClass adds
        // nothing more because primordial is now false.
        final Class<?>[] primordialList = primordiallyDefinedClasses.toArray(new Class[primordiallyDefinedClasses.size()]);
        primordiallyDefinedClasses = null;
        return primordialList;
    }

    /**
     * @return true if {@code canonicalArg} is the full replicant class name of a host or guest class
     */
    public static boolean isObnonexClass(final String canonicalArg) {
        // True for host or guest replicant names. A null name gives false, and the first-char
        // filter rejects most names before any prefix comparison.
        return canonicalArg != null && !isNotObnonexClassFast(canonicalArg) && (isObnonexHostClass(canonicalArg) || isObnonexGuestClass(canonicalArg));
    }

    /**
     * @return true if {@code canonicalArg} is the full replicant class name of a host class
     */
    public static boolean isObnonexHostClass(final String canonicalArg) {
        // Same null and first-char checks, followed by the host prefix scan only.
        return canonicalArg != null && !isNotObnonexClassFast(canonicalArg) && isObnonexHostClassSlow(canonicalArg);
    }

    private static boolean isNotObnonexClassFast(String canonicalArg) {
        if (canonicalArg.length() > 0) {
            final char firstChar = canonicalArg.charAt(0);
            // Every host prefix starts with the first char of the valvirel or of the unsafe package.
            // Any other first char rules a name out before the prefix scan. An empty name is not
            // ruled out here and falls through to the full check.
            if (firstChar != VALVIREL_FIRST_CHAR && firstChar != SYLARA_FIRST_CHAR) {
                // needs one of our host fixed prefixes to distinguish between host packages that could be defined by
                // primordial loaders
                return true;
            }
        }
        return false;
    }

    /**
     * Called only after the fast filter passes; the first matching prefix returns true.
     */
    private static boolean isObnonexHostClassSlow(String canonicalArg) {

        for (String next : OBNONEX_HOST_PACKAGES) {
            if (canonicalArg.startsWith(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if {@code canonicalArg} is the full replicant class name of a guest class
     */
    public static boolean isObnonexGuestClass(String canonicalArg) {
        // Guest replicant classes are those under the handle package prefix, after the same null
        // and first-char checks.
        return canonicalArg != null && !isNotObnonexClassFast(canonicalArg) && canonicalArg.startsWith(ProGuardNames.VALVIREL_HANDLE_PACKAGE);
    }

    /**
     * @return true if {@code findResourceSlashForm} represents a resource that should not be returned to a guest
     */
    public static boolean isObnonexResource(final String findResourceSlashForm, final String urlToResource) {
        // check for guest.jar that primordially defined class loaders will not exclude.
        if (findResourceSlashForm != null && findResourceSlashForm.endsWith(".class") && isObnonexSlashPackage(findResourceSlashForm)) {
            return true;
        }

        // Without a URL from the caller, the resource is looked up unfiltered through the
        // bootstrap instance; a resource that is not found there counts as not hidden.
        String urlToResourceToUse = urlToResource;
        if (urlToResourceToUse == null) {
            URL url = getBootstrapClassLoader().findSuperResource(findResourceSlashForm);
            if (url != null) {
                urlToResourceToUse = url.toString();
            }
        }

        if (urlToResourceToUse != null) {
            // The verdict rests on the URL prefix, so any entry of the guest jar is hidden
            // whatever its name, while the same name found in another jar is allowed.
            return urlToResourceToUse.startsWith(GUEST_JAR_URL);
        } else {
            return false;
        }

    }

    /**
     * @return true if {@code normalClassNameArg} is the fully qualified name of a re-written class
     */
    public static boolean isObnonexDotPackage(String normalClassNameArg) {
        // Delegates to isObnonexClass, so it matches both host and guest replicant names.
        return isObnonexClass(normalClassNameArg);
    }

    public static boolean isObnonexSlashPackage(final String normalClassNameArg) {
        // Slash-form check against three directory prefixes, with no first-char filter; the
        // argument must not be null.
        return normalClassNameArg.startsWith(ProGuardNames.SYLARA_DIRECTORY) ||
                normalClassNameArg.startsWith(ProGuardNames.VALVIREL_DIRECTORY) ||
                normalClassNameArg.startsWith(ProGuardNames.COM_OBNONEX_DIRECTORY);
    }

    private BootstrapClassLoader(final ContainerReference containerReference, URL[] urls) {
        super(urls, null);

        // Repeats init's uniqueness check. A new BootInfo must then be the one
        // BootInfo.getBootInfo returns, otherwise the self test reports that booting failed.
        if (containerReference.dereference().getBootstrapClassLoader() != null || bootstrapClassLoader != null) {
            BuiltInSelfTest.CLASSLOADING.fail("Bootstrap class loader already initialised");
        }

        this.containerReference = containerReference;
        this.container = containerReference.dereference();

        // Endorsed jars start empty and are added later through addEndorsedDirs or addEndorsedJar.
        this.endorsedUrls = new URL[0];
        this.endorsedJars = new ZipEntryCache[0];

        this.primordiallyDefinedClasses = new HashSet<Class<?>>(1000);
        try {
            final BootInfo booted = new BootInfo();
            if (BootInfo.getBootInfo() != booted) {
                BuiltInSelfTest.CLASSLOADING.fail("Booting failed to start");
            }
            containerReference.dereference().setBootInfo(booted);

        } catch (final Throwable failed) {
            // Any failure while setting up the boot info goes to the classloading self test
            // instead of being thrown from here.
            BuiltInSelfTest.CLASSLOADING.fail(failed);
        }
    }

    @Override
    public Class<?> defineUnprocessedGuestClass(final String useCanonicalName, final byte[] b, final int off, final int len) throws ClassFormatError {
        // Unprocessed bytes take the transform path, but without the proxy's bootstrap
        // initialization, which only URL classes get.
        return transformAndDefineClass(false, useCanonicalName, b, off, len, null);
    }

    @Override
    public Class<?> defineProcessedGuestClass(final String canonicalName, final byte[] b, final int off, final int len, MemberInfo memberInfo) throws ClassFormatError {
        final String javaPackage = "java.";
        final String javaPackageDirectory = "java/";
        // Names in the java package, dotted or slashed, are reported to the NSLR self test; for
        // java/lang/Foo the reported package is java/lang, the text before the last separator.
        if (canonicalName.startsWith(javaPackage) || canonicalName.startsWith(javaPackageDirectory)) {
            final int sepIndex = Math.max(canonicalName.lastIndexOf('.'), canonicalName.lastIndexOf('/'));
            final String packageName = canonicalName.substring(0, sepIndex);
            BuiltInSelfTest.NSLR.fail("Prohibited package name: " + packageName + ", className: " + canonicalName);
        }

        // Processed bytes are defined directly, without agent transformation or recompilation, and
        // the class gets its ClassData at once so getClassData finds it.
        final Class<?> clazz = super.defineClass(canonicalName, b, off, len);
        setClassData(clazz, new ClassData(clazz, memberInfo));
        return clazz;
    }

    /**
     * Defines a class found on a URL, applying agent transformation and the proxy's
     * bootstrap class initialization.
     */
    @Override
    public Class<?> defineUrlClass(final String useCanonicalName, final byte[] b, final int off, final int len, CodeSource cs) {
        // Only this path passes true for applyPreAndPostActions, so only here does the code source
        // location reach initBootstrapClass.
        return transformAndDefineClass(true, useCanonicalName, b, off, len, cs);
    }


    private Class<?> transformAndDefineClass(boolean applyPreAndPostActions, String useCanonicalName, byte[] b, int off, int len, CodeSource cs) {
        synchronized (TRANSFORM_AND_DEFINE_CLASS_LOCK) {

            // Loaded classes are registered under the encoded host name, so the lookups here use
            // encodeName rather than the guest name.
            final String encodedName = NSLRManager.encodeName(useCanonicalName);

            // Checking for a loaded class first means bytes for a class already held here or by
            // the annotation loader are neither sent to agents nor defined twice; the existing
            // class is returned.
            Class c = super.findLoadedClass(encodedName);
            if (c != null) {
                return c;
            }

            {
                final AnnotationClassLoader acl = this.annotationLoader;
                if (acl != null) {
                    c = acl.findLoadedClassImpl(encodedName);
                    if (c != null) {
                        return c;
                    }
                }
            }

            // Replicant classes are never offered to agents. A null result from transformClass
            // keeps the original bytes, while a result replaces the whole buffer, so off becomes 0
            // and len the new length.
            if (!isObnonexClass(useCanonicalName)) {
                byte[] transformed = transformClass(useCanonicalName, b, off, len);
                if (transformed != null) {
                    b = transformed;
                    off = 0;
                    len = transformed.length;
                }
            }

            return defineClassImpl(applyPreAndPostActions, useCanonicalName, b, off, len, cs, true);
        }
    }

    /**
     * Repeats the loaded-class check because it takes the lock on its own as well.
     */
    private Class<?> defineClassImpl(boolean applyPreAndPostActions, String useCanonicalName, byte[] b, int off, int len, CodeSource cs, boolean skipJavaPackage) {
        synchronized (TRANSFORM_AND_DEFINE_CLASS_LOCK) {

            final String encodedName = NSLRManager.encodeName(useCanonicalName);

            Class c = super.findLoadedClass(encodedName);
            if (c != null) {
                return c;
            }

            {
                final AnnotationClassLoader acl = this.annotationLoader;
                if (acl != null) {
                    c = acl.findLoadedClassImpl(encodedName);
                    if (c != null) {
                        return c;
                    }
                }
            }


            try {

                // The recompiler defines the class in this loader and returns it.
                c = GuestRecompiler.getRecompiler().recompileAndDefineClass(this, useCanonicalName, b, off, len, skipJavaPackage);

                // During the primordial phase no proxy initialization happens, whatever
                // applyPreAndPostActions says.
                if (primordial) {
                    return c;
                }

                final ClassLoaderProxy guestProxy = this.proxy;

                // After goLive a missing proxy is only logged; the class is still returned,
                // without proxy initialization.
                if (guestProxy == null) {
                    VMLog.error(LOG_CATEGORY, "Unable to initialize bootstrap class as ClassLoaderProxy was null for " + container);
                    return c;
                }

                if (applyPreAndPostActions) {

                    String codeSourceLocation = null;
                    // A null code source passes a null location to initBootstrapClass.
                    if (cs != null) {
                        codeSourceLocation = cs.getLocation().toString();
                    }
                    this.proxy.initBootstrapClass(c, codeSourceLocation);
                }

                return c;

            } catch (LinkageError e) {
                // Linkage and out-of-memory errors pass through unchanged; any other throwable is
                // asserted and wrapped in an InternalError naming the class.
                VMLog.warn(LOG_CATEGORY, e);
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable t) {
                VMLog.__assert(false, t);
                throw new InternalError("defineClassImpl: '" + useCanonicalName + "' unexpected exception " + t);
            }
        }
    }

    private byte[] transformClass(String useCanonicalName, final byte[] b, final int off, final int len) {

        // Returns null, meaning keep the bytes, when the container has no agent accessor, the name
        // is null or the name is a replicant class.
        final AgentGuestAccessor accessor = containerReference.dereference().getAgentGuestAccessor();
        byte[] transformed = null;
        if (accessor != null) {
            if (useCanonicalName != null) {
                if (!isObnonexClass(useCanonicalName)) {
                    transformed = accessor.transformClassFromHost(useCanonicalName, b, off, len, proxy);
                }
            }
        }

        return transformed;
    }

    private static String toClassFile(final String className) {
        // Maps a dotted class name to its class file path, so a.b.C becomes a/b/C.class; the
        // builder is sized for the name plus the six characters of .class.
        final int length = className.length();
        final StringBuilder builder = new StringBuilder(length + 6);
        for (int i = 0; i < length; ++i) {
            final char c = className.charAt(i);
            builder.append(c != '.' ? c : '/');
        }
        builder.append(".class");

        return builder.toString();
    }

    protected Class<?> findClassFromURLs(String name) {
        final String classFileName = toClassFile(name);

        // Endorsed jars are searched before the class path, so an endorsed jar overrides it; the
        // later endorsed lookup runs only when this first one was not tried.
        boolean triedEndorsedJars = false;
        if (endorsedUrls.length > 0 && endorseablePackage(name)) {
            triedEndorsedJars = true;
            final Class<?> endorsedClass = findClassInEndorsedJar(name, classFileName);

            if (endorsedClass != null) {
                return endorsedClass;
            }
        }

        // With agent support off, names under that agent package are not searched on the class
        // path, though endorsed jars were already tried.
        if (!SUPPORT_DYNATRACE && name.startsWith(DYNATRACE_AGENT_PACKAGE)) {
            return null;
        }

        Class<?> clazz = super.findClassFromURLs(name, classFileName);

        if (clazz == null && !triedEndorsedJars && endorsedUrls.length > 0) {
            clazz = findClassInEndorsedJar(name, classFileName);
        }
        return clazz;
    }

    private boolean endorseablePackage(String name) {
        // every package may be endorsed
        return true;
    }

    /**
     * Looks up a resource on the class path without filtering out host resources.
     */
    private URL findSuperResource(String resource) {
        // Calls the inherited lookup directly, so this class's findResource override, with its
        // host filter and endorsed jars, is bypassed.
        return super.findResource(resource);
    }

    /**
     * Reads the bytes of a resource on the class path without filtering out host resources.
     */
    @KeepClassMember
    public byte[] findUnsafeResourceAsBytes(String resource) throws IOException {

        URL url = findSuperResource(resource);
        // A missing resource gives null rather than an exception.
        if (url == null) {
            return null;
        }

        final InputStream in = url.openStream();
        return getBytes(in);
    }

    @Override
    public Class<?> loadClass(final String hostName) throws ClassNotFoundException {
        return loadClass(hostName, false);
    }

    @Override
    public Class<?> loadClass(final String hostName, final boolean resolve) throws ClassNotFoundException {

        // Magic JVM names return the class KernelClassVerifier supplies. Every other name is
        // decoded to its guest name, loaded through loadClassUnsafe and checked by the verifier
        // before it is returned.
        if (KernelClassVerifier.isMagicJVMClass(hostName)) {
            return KernelClassVerifier.getMagicJVMClass(hostName);
        }

        return KernelClassVerifier.verifyLoadClassForHost(hostName, loadClassUnsafe(hostName, NSLRManager.decodeName(hostName), resolve));
    }

    static final ClassNotFoundException newCNFE(String className) {
        // The exception is built without a stack trace and names the platform bootstrap loader's
        // loadClass as its origin.
        ClassNotFoundException cnfe = StacklessExceptions.newClassNotFoundException(
                "java.lang.ClassLoader$BootstrapClassLoader", "loadClass");
        StacklessExceptions.initClassNotFoundException(cnfe, className);
        return cnfe;
    }

    @Override
    public Class<?> loadGuestClass(final String canonical, final boolean resolve) throws ClassNotFoundException {
        // Replicant names are reported as not found to guests, so host classes stay hidden from
        // them.
        if (isObnonexClass(canonical)) {
            throw newCNFE(canonical);
        }
        // load the class
        return KernelClassVerifier.verifyLoadClassForGuest(canonical, loadGuestClassUnsafe(canonical, resolve));
    }


    public Class<?> loadGuestClassUnsafe(final String guestName, final boolean resolve) throws ClassNotFoundException {
        // Classes already loaded are returned first, resolved if asked; findLoadedGuestClass also
        // hides replicant names.
        final String hostName = NSLRManager.encodeName(guestName);
        // has the class loaded already?
        Class<?> clazz = findLoadedGuestClass(hostName);

        if (clazz != null) {
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }

        return loadClassUnsafe(hostName, guestName, resolve);
    }

    Class<?> loadClassUnsafe(final String hostName, final String guestName, boolean resolve) throws ClassNotFoundException {
        // A slash in either name, or a null name, is reported as not found.
        if (hostName == null || hostName.indexOf('/') >= 0 || guestName == null || guestName.indexOf('/') >= 0) {
            throw newCNFE(guestName);
        }

        // A class already held by this loader or the annotation loader, or a magic accessor class,
        // returns at once.
        final Class<?> fastClazz = this.findLoadedClassImpl(hostName);
        if (fastClazz != null) {
            return returnClass(fastClazz, resolve);
        }


        // Kernel and host classes are never defined from the class path; they come from the
        // platform bootstrap loader.
        if (KernelClassVerifier.isKernelClass(hostName) || isObnonexHostClass(hostName)) {
            // load the class
            return returnClass(ClassUtils.loadBootstrapClass(hostName), resolve);
        } else {

            // It's not a lunicore class so we'll look in the guests classpath
            final Class<?> guestClazz = findClassFromURLs(guestName);

            if (guestClazz != null) {
                return returnClass(guestClazz, resolve);
            } else {
                Class<?> dtClazz = null;
                if (SUPPORT_DYNATRACE) {
                    // Fallback for two agent package prefixes: loading the encoded name through
                    // the platform bootstrap loader can make the class findable under its guest
                    // name. A failed load is ignored so the request ends in the usual not-found
                    // exception.
                    if (guestName.startsWith("com.compuware.apm.agent.") || guestName.startsWith("com.dynatrace.agent.")) {
                        try {
                            Class.forName(hostName, false, null); // Realize alternate name
                            dtClazz = findLoadedClassImpl(guestName);
                            if (dtClazz != null) {
                                return returnClass(dtClazz, resolve);
                            }
                        } catch (ClassNotFoundException e) {
                        }
                    }
                }
                throw newCNFE(guestName);
            }
        }
    }

    private Class<?> returnClass(Class<?> clazz, boolean resolve) {
        // The origin check accepts this loader, the annotation loader, kernel classes and host
        // classes, and it applies only once the annotation loader exists.
        final ClassLoader cl = clazz.getClassLoader();
        final AnnotationClassLoader acl = this.annotationLoader;
        if (cl != this && acl != null && cl != acl && !KernelClassVerifier.isKernelClass(clazz) && !isObnonexHostClass(clazz.getName())) {
            BuiltInSelfTest.CLASSLOADING.fail("Illegal class for container '" + clazz + "' defined by '" + clazz.getClassLoader() + "'");
        }

        // During the primordial phase each non-host class passing through is recorded for goLive;
        // the set ignores duplicates.
        if (this.primordial && !isObnonexHostClass(clazz.getName())) {
            primordiallyDefinedClasses.add(clazz);
        }

        if (resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }

    @Override
    public Class<?> findLoadedGuestClass(final String guestName) {
        Class clazz;
        // The verifier sees the lookup result first; replicant names then yield null even when a
        // class was found.
        if ((clazz = KernelClassVerifier.verifyFindLoadedClassForGuest(guestName, findLoadedClassImpl(NSLRManager.encodeName(guestName)))) == null || isObnonexClass(guestName)) {
            return null;
        }
        return clazz;
    }

    Class<?> findLoadedClassImpl(final String hostName) {
        // Lookup order is this loader, then the annotation loader, then, for magic accessor names
        // only, the platform bootstrap loader without initialization; not-found there yields null.
        Class clazz = super.findLoadedClass(hostName);
        if (clazz != null) {
            return clazz;
        }

        final AnnotationClassLoader acl = this.annotationLoader;
        if (acl != null) {
            if ((clazz = acl.findLoadedClassImpl(hostName)) != null) {
                return clazz;
            }
        }
        if (KernelClassVerifier.isMagicAccessorImplClass(hostName)) {
            try {
                return Class.forName(hostName, false, null);
            } catch (ClassNotFoundException notLoaded) {
            }
        }

        return null;
    }

    @Override
    public void resolveGuestClass(final Class<?> c) {
        super.resolveClass(c);
    }

    private static byte[] getBytes(final InputStream is) throws IOException {
        return InputStreamUtils.getBytes(is);
    }

    private Class<?> findClassInEndorsedJar(final String className, String classFileName) {
        // java. classes are never taken from endorsed jars.
        if (className.startsWith("java.")) {
            return null;
        }

        // Both fields are read into locals once and the loop stops at the shorter array, so an
        // append running at the same time cannot push the index past either array. The first jar
        // holding the entry wins, in the order jars were added.
        final URL[] urls = this.endorsedUrls;
        final ZipEntryCache[] jars = this.endorsedJars;
        for (int i = 0; i < urls.length && i < jars.length; i++) {

            final URL url = urls[i];
            final ZipEntryCache jar = jars[i];

            if (url != null && jar != null) {

                final ZipEntry ze = jar.getEntry(classFileName);

                if (ze != null) {
                    return loadEndorsedClassFile(url, jar.getZipFile(), ze, className);
                }
            }
        }

        return null;
    }

    private Class loadEndorsedClassFile(final URL url, ZipFile zf, final ZipEntry ze, final String className) {

        InputStream in = null;

        try {
            in = zf.getInputStream(ze);
            final byte[] clBuf = getBytes(in);

            // The package is defined first when missing, with all attributes null; a name without
            // a dot is in the default package and skips this step.
            final int last = className.lastIndexOf('.');
            if (last >= 0) {
                final String packName = className.substring(0, last);
                if (getPackage(packName) == null) {
                    definePackage(packName, null, null, null, null, null, null, null);
                }
            }

            // Defined through defineUrlClass, with a code source of the jar URL and no
            // certificates.
            return defineUrlClass(className, clBuf, 0, clBuf.length, new CodeSource(url, (Certificate[]) null));

        } catch (IOException failed) {
            // A read error makes the class count as not found here; the stream is closed in every
            // case, and close failures are ignored.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Same scan as findClassInEndorsedJar, returning a jar URL for the first jar holding the
     * entry.
     */
    private URL findUrlInEndorsedJar(final String resourceName) {
        final URL[] urls = this.endorsedUrls;
        final ZipEntryCache[] jars = this.endorsedJars;
        for (int i = 0; i < urls.length && i < jars.length; i++) {

            final URL url = urls[i];
            final ZipEntryCache jar = jars[i];

            if (url != null && jar != null) {
                final ZipEntry ze = jar.getEntry(resourceName);
                if (ze != null) {
                    return turnToJarUrl(url.toString(), resourceName);
                }
            }
        }

        return null;
    }

    private Enumeration<URL> findUrlsInEndorsedJar(final String resourceName) {
        // Collects a URL from every endorsed jar holding the entry, in jar order; null instead of
        // an empty enumeration means none did.
        ArrayList<URL> result = null;
        final URL[] urls = this.endorsedUrls;
        final ZipEntryCache[] jars = this.endorsedJars;
        for (int i = 0; i < urls.length && i < jars.length; i++) {
            final URL url = urls[i];
            final ZipEntryCache jar = jars[i];
            if (url != null && jar != null) {
                final ZipEntry ze = jar.getEntry(resourceName);
                if (ze != null) {
                    if (result == null) {
                        result = new ArrayList<URL>();
                    }
                    result.add(turnToJarUrl(url.toString(), resourceName));
                }
            }
        }

        return result == null ? null : Collections.enumeration(result);
    }

    private URL turnToJarUrl(final String urlString, final String resourceName) {
        String complete = null;

        // Three input forms: file:/x.jar becomes jar:file:/x.jar!/res, jar:file:/x.jar gains
        // !/res, and jar:file:/x.jar!/ just gets res appended.
        if (!urlString.startsWith("jar:")) {
            complete = "jar:" + urlString + "!/" + resourceName;
        } else if (!urlString.endsWith("!/")) {
            complete = urlString + "!/" + resourceName;
        } else {
            complete = urlString + resourceName;
        }

        try {
            return new URL(complete);
        } catch (MalformedURLException e) {
            // A URL that cannot be formed asserts and throws InternalError instead of returning
            // null.
            VMLog.__assert(false, e);
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        }
    }

    @Override
    public void clearGuestAssertionStatus() {
        // These guest methods expose the assertion settings this loader inherits.
        super.clearAssertionStatus();
    }

    @Override
    public void setGuestClassAssertionStatus(final String name, final boolean enabled) {
        super.setClassAssertionStatus(name, enabled);
    }

    @Override
    public void setGuestDefaultAssertionStatus(final boolean enabled) {
        super.setDefaultAssertionStatus(enabled);
    }

    @Override
    public void setGuestPackageAssertionStatus(final String packageName, final boolean enabled) {
        super.setPackageAssertionStatus(packageName, enabled);
    }

    @Override
    public URL getResource(final String name) {
        // getResource and getResources ask no parent and go straight to this loader's filtered
        // lookups.
        return findResource(name);
    }

    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
        return findResources(name);
    }

    @Override
    public URL findResource(final String name) {

        // The class path comes first, then the endorsed jars; the filter below applies to
        // whichever hit is found.
        URL result = findSuperResource(name);

        if (result == null) {
            result = findUrlInEndorsedJar(name);

            if (result == null) {
                return null;
            }
        }

        // A resource that is not a host resource can be returned directly
        if (!isObnonexResource(name, result.toString())) {
            return result;
        }

        // Otherwise, walk the URL enumeration for a resource that is not a host resource
        try {
            // A host hit is replaced by the first match from the filtered enumeration; the recheck
            // in the loop applies the same test to each element it takes.
            final Enumeration<URL> otherResources = findResources(name);
            if (otherResources.equals(EMPTY_URL_ENUMERATION)) {
                return null;
            }
            do {
                if (!otherResources.hasMoreElements()) {
                    return null;
                }
                result = otherResources.nextElement();
            } while (isObnonexResource(name, result.toString()));

            return result;

        } catch (IOException e) {
            // An I/O failure while listing resources counts as not found.
            return null;
        }
    }

    @Override
    public Enumeration<URL> findResources(final String name) throws IOException {
        Enumeration<URL> unsafeResources = getUnsafeResources(name);

        // No match in either source returns the shared empty enumeration; otherwise the merged
        // source is wrapped so host resources are filtered out lazily.
        if (unsafeResources.equals(EMPTY_URL_ENUMERATION)) {
            return EMPTY_URL_ENUMERATION;
        }

        return new URLSafeEnumeration(name, unsafeResources);
    }

    /**
     * Internal variant of {@link BootstrapClassLoader#findResources} returning Strings instead of
     * URLs for quicker iteration over returned enumeration
     */
    private Enumeration<String> findResourcesAsStrings(final String name) throws IOException {
        Enumeration<URL> unsafeResources = getUnsafeResources(name);

        if (unsafeResources.equals(EMPTY_URL_ENUMERATION)) {
            return EMPTY_STRING_ENUMERATION;
        }

        return new StringSafeEnumeration(name, unsafeResources);
    }

    private Enumeration<URL> getUnsafeResources(final String name) throws IOException {
        // Class path matches come before endorsed matches in the merged enumeration. Probing each
        // source with hasMoreElements lets an empty one be replaced by the shared empty
        // enumeration, so a name with no matches anywhere returns without building a compound
        // enumeration.
        Enumeration<URL> superEnums = super.findResources(name);
        if (!superEnums.hasMoreElements()) {
            superEnums = EMPTY_URL_ENUMERATION;
        }
        Enumeration<URL> endorsedEnums = findUrlsInEndorsedJar(name);
        if (endorsedEnums == null || !endorsedEnums.hasMoreElements()) {
            endorsedEnums = EMPTY_URL_ENUMERATION;
        }

        if (superEnums.equals(EMPTY_URL_ENUMERATION) && endorsedEnums.equals(EMPTY_URL_ENUMERATION)) {
            return EMPTY_URL_ENUMERATION;
        }

        Enumeration<URL> unsafeResources = new CompoundEnumeration<URL>(new Enumeration[]{superEnums, endorsedEnums});
        return unsafeResources;
    }

    /**
     * Enumeration of resource URLs that leaves out host resources, so they are not returned to guest applications
     */
    @Inaccessible
    public final class URLSafeEnumeration extends BootstrapClassLoader.SafeEnumeration<URL> {
        private URLSafeEnumeration(String name, Enumeration<URL> source) {
            super(name, source);
        }

        @Override
        protected URL convert(String string) throws MalformedURLException {
            // A malformed string here is logged and skipped by hasMoreElements.
            return new URL(string);
        }
    }

    /**
     * Enumeration of resource URL strings that leaves out host resources, so they are not returned to guest
     * applications
     */
    @Inaccessible
    public final class StringSafeEnumeration extends BootstrapClassLoader.SafeEnumeration<String> {
        private StringSafeEnumeration(String name, Enumeration<URL> source) {
            super(name, source);
        }

        @Override
        protected String convert(String string) {
            // Hands back the string form unchanged, avoiding a URL parse per element.
            return string;
        }
    }

    @Override
    public String[] findResourcesForGuest(String name) throws IOException {

        final Enumeration<String> resourcesAsStrings = findResourcesAsStrings(name);
        // An empty array means the guest can see no resource of that name.
        final List<String> urlStringList = Collections.list(resourcesAsStrings);

        return urlStringList.toArray(new String[0]);
    }

    @Override
    public byte[] getResourceForHost(String file) throws IOException {

        // Reads through the filtered findResource first, so a host resource is not served this
        // way.
        URL url = findResource(file);
        if (url != null) {
            final InputStream input = url.openStream();
            return getBytes(input);
        }

        // Class files of kernel classes are served from the system class path
        if (file.endsWith(".class")) {
            // The slash-form name before .class is what isKernelClass checks; for
            // java/lang/Object.class that is java/lang/Object, read from the system class path.
            final String className = file.substring(0, file.length() - ".class".length());
            if (KernelClassVerifier.isKernelClass(className)) {
                final InputStream input = ClassLoader.getSystemResourceAsStream(file);
                if (input != null) {
                    return getBytes(input);
                } else {
                    // A kernel class file the system class path cannot supply is reported to the
                    // self test if enabled, and null is returned.
                    BuiltInSelfTest.CLASSLOADING.failIfEnabled("missing kernel resource");
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public String findResourceForGuest(String name) {
        URL value = findResource(name);
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    /**
     * Leaves the URLs of host resources out of the returned class path.
     */
    @Override
    public URL[] getURLs() {
        URL[] urls = super.getURLs();
        // Kept URLs are moved toward the front of the array; with nothing removed that same array
        // is returned, otherwise a copy of the first keep entries. With a null name, each URL is
        // judged by the guest jar prefix alone.
        int keep = 0;
        for (int i = 0; i < urls.length; i++) {
            URL url = urls[i];
            if (!isObnonexResource(null, url.toString())) {
                urls[keep] = url;
                keep++;
            }
        }
        if (keep == urls.length) {
            return urls;
        } else {
            final URL[] newUrls = new URL[keep];
            System.arraycopy(urls, 0, newUrls, 0, keep);
            return newUrls;
        }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BootstrapClassLoader[proxy=");
        // Shows the guest loader's class name and identity hash once a proxy with a guest loader
        // is attached, and proxy=null otherwise.
        ClassLoaderProxy thisProxy = this.proxy;
        if (thisProxy != null) {
            Object realGuestLoader = thisProxy.getGuestClassLoader();
            if (realGuestLoader != null) {
                sb.append(realGuestLoader.getClass().getName()).append('@');
                sb.append(Integer.toHexString(System.identityHashCode(realGuestLoader))).append(']');
                return sb.toString();
            }
        }
        return sb.append("null]").toString();
    }

    @Override
    public ContainerReference getContainerReference() {
        return this.containerReference;
    }

    public void addEndorsedDirs(String endorsedPaths, String userDir) {
        VMLog.debug(LOG_CATEGORY, "Adding endorsed path " + endorsedPaths + " to " + this);
        // Entries are split on the platform path separator and relative ones resolved against
        // userDir; every file in a readable directory is offered to addEndorsedJar, which drops
        // names not ending in .jar or .zip.
        for (final String endorsedPath : endorsedPaths.split(File.pathSeparator)) {

            File endorsedDir = new File(endorsedPath);
            if (!endorsedDir.isAbsolute()) {
                endorsedDir = new File(userDir, endorsedPath);
            }

            if (endorsedDir.canRead() && endorsedDir.isDirectory()) {
                for (final File endorsedJar : endorsedDir.listFiles()) {
                    addEndorsedJar(endorsedJar.toString());
                }
            }
        }
    }

    public void addEndorsedJar(String jar) {
        File endorsedJar = new File(jar);
        if (!endorsedJar.getName().endsWith(".jar") && !endorsedJar.getName().endsWith(".zip")) {
            return;
        }
        try {
            // Files that are missing or unreadable are logged with a trace rather than thrown.
            if (endorsedJar.isFile() && endorsedJar.canRead()) {
                addEndorsedJar(endorsedJar.toURI().toURL());
            } else {
                VMLog.errorWithTrace(LOG_CATEGORY, new Exception("Failed to add endorsed jar " + jar + " to " + this));
            }
        } catch (MalformedURLException e) {
            VMLog.errorWithTrace(LOG_CATEGORY, e);
        }
    }

    private synchronized void addEndorsedJar(final URL jar) {
        // Synchronized so concurrent appends do not lose each other; both arrays grow by one in
        // step, keeping endorsedUrls[i] paired with endorsedJars[i].
        if (this.endorsedUrls.length != this.endorsedJars.length) {
            BuiltInSelfTest.CLASSLOADING.fail("Endorsed jars state is corrupted");
        }

        try {

            // The URL's file path is URL-decoded as UTF-8 before the zip opens; a jar that fails
            // to open is only logged, and neither array changes.
            final ZipFile zf = new ZipFile(URLDecoder.decode(jar.getFile(), "UTF-8"));

            final int nextIndex = this.endorsedUrls.length;
            final URL[] newUrls = Arrays.copyOf(endorsedUrls, nextIndex + 1);
            newUrls[nextIndex] = jar;

            final ZipEntryCache[] newCache = Arrays.copyOf(endorsedJars, nextIndex + 1);
            newCache[nextIndex] = new ZipEntryCache(zf);

            // Both new arrays are filled before either field is written, so a reader never sees an
            // empty new slot.
            this.endorsedUrls = newUrls;
            this.endorsedJars = newCache;

            VMLog.debug(LOG_CATEGORY, "Added endorsed jar " + jar + " to " + this);

        } catch (IOException failed) {
            VMLog.debug(LOG_CATEGORY, "Could not open endorsed jar file " + jar + ", cause=" + failed.toString());

        }
    }

    @Override
    public String isDisallowedClass(String dotName) {
        // Returns null for every name.
        return null;
    }

    public String[] getNonGuestPackageInfo(String name) {

        // Host packages and unknown names give null. Otherwise seven values come back in order:
        // specification title, version and vendor, implementation title, version and vendor, then
        // the seal base as a string.
        Package pack = getPackage(name);

        // ignore host packages
        if (pack != null && !isObnonexDotPackage(pack.getName())) {
            if (pack.getName().startsWith("java.")) {
                // Any java. package answers with the attributes of java.security from this loader
                // instead.
                pack = getPackage("java.security");
            }
            final URL sealBase = ClassUtils.getSealBase(pack);
            return new String[]{
                    pack.getSpecificationTitle(),
                    pack.getSpecificationVersion(),
                    pack.getSpecificationVendor(),
                    pack.getImplementationTitle(),
                    pack.getImplementationVersion(),
                    pack.getImplementationVendor(),
                    (sealBase != null ? sealBase.toString() : null),
            };
        }
        return null;
    }

    @Override
    public Object getGuestClassLoader() {
        // The bootstrap loader has no guest loader of its own; toString reaches the guest loader
        // through the proxy instead.
        return null;
    }

    @Override
    public ClassLoaderProxy getClassLoaderProxy() {
        return proxy;
    }

    @Override
    public GuestRecompiler getRecompiler() {
        return GuestRecompiler.getRecompiler();
    }

    public boolean isPrimordial() {
        return primordial;
    }

    public ClassLoaderProxy getProxy() {
        return proxy;
    }

}
