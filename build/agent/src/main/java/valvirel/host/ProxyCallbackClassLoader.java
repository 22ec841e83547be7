/*
 * A per-container class loader that sits between host class-loading requests and a guest-side
 * ClassLoaderProxy. Host names are decoded to guest names, and guest names encoded to host names,
 * through NSLRManager. Lookups check classes already loaded here and in a lazily created
 * AnnotationClassLoader. Some names go to the container's bootstrap loader, and the rest go to the
 * proxy, whose answer is checked before it is returned. Processed definitions record a ClassData
 * in a lazily built cache. Parallel loading is active only when this class registered as parallel
 * capable and the bootstrap loader reports the guest loader class as parallel capable.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.utils.ClassUtils;

/**
 * This class loader is used for non-prime classloaders in a container.
 */
@Inaccessible
public final class ProxyCallbackClassLoader extends ClassLoader implements ClassLoaderBackend
{
    private static final LogCategory LOG_CATEGORY = LogCategory.CLASS_LOADER_SUPPORT;
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final boolean IS_JAVA8MINUS =  JREInfo.getHostInfo().isJava8Minus();

    /**
     * Registering during static initialization makes the JVM treat instances of this class as
     * parallel capable; the result is kept because the guest-facing lock methods also depend on
     * it.
     */
    private static final boolean PARALLEL_CAPABLE = registerAsParallelCapable();

    static {
        // Logged once, when the class is initialized.
        VMLog.debug(
                LogCategory.PARALLEL_LOADING,
                "ProxyCallbackClassLoader.class registered as parallel capable=" + PARALLEL_CAPABLE
        );
    }


    /**
     * Prefix list read once at class initialization and scanned by checkProhibitedPackages.
     */
    private final static String[] PROHIBITED_GUEST_PACKAGES = ClassUtils.getProhibitedPackages();

    // System Class Loader
    private static ProxyCallbackClassLoader systemClassLoader;
    /**
     * Only the first call stores a loader, and later calls with another ProxyCallbackClassLoader
     * are ignored. Any other backend type raises InternalError, even after a loader was stored.
     */
    public static void setSystemClassLoader(final ClassLoaderBackend classLoaderBackend)
    {
        if (!(classLoaderBackend instanceof ProxyCallbackClassLoader)) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("System ClassLoader error");
        }

        if (systemClassLoader == null) {
            systemClassLoader = (ProxyCallbackClassLoader) classLoaderBackend;
        }
    }
    /**
     * setSystemClassLoader must have stored a loader first; otherwise this raises InternalError
     * instead of returning null.
     */
    public static ProxyCallbackClassLoader getSystemClassLoader() {
        if (systemClassLoader == null) {
            VMLog.__assert(false, "shouldn't happen");
            throw new InternalError("System ClassLoader error");
        }
        return systemClassLoader;
    }

    // Reference to container this ClassLoader resides in
    private final ContainerReference containerReference;

    // Reference to the bootstrap class loader
    @SuppressWarnings("FieldCanBeLocal")
    private final BootstrapClassLoader bootstrapClassLoader;

    // Native method binder
    private NativeMethodBinder nativeMethodBinder;

    // Guest interface for this classloading proxy
    private final ClassLoaderProxy proxy;

    // ClassData cache map, lazy init
    private ConcurrentHashMap<Class, ClassData> CLASS_DATA_CACHE;

    // Current annotation classloader
    private volatile AnnotationClassLoader annotationLoader;

    /**
     * Fixed in the constructor from the bootstrap loader's answer for the guest loader class; it
     * also decides whether parallelLockMap exists.
     */
    private boolean parallelClassLoadingEnabled;
    /**
     * One lock object per class name; null when parallel loading is disabled for this instance.
     */
    private final ConcurrentHashMap<String, Object> parallelLockMap;


    /**
     * Created on first use under this loader's monitor, so concurrent first callers all receive
     * the same binder.
     */
    @Override
    public synchronized NativeMethodBinder getNativeMethodBinder() {
        if (nativeMethodBinder == null) {
            nativeMethodBinder = new NativeMethodBinder(true);
        }
        return nativeMethodBinder;
    }

    /**
     * With parallel loading active, every caller asking for the same class name gets one shared
     * lock. The first caller for "a.B" stores its new Object, and later callers receive that
     * stored one. Otherwise, or when the map is absent, the caller's host lock is returned
     * unchanged. Entries are never removed here.
     */
    @Override
    public Object getClassLoadingLockForGuest(final String classname,  final Object existingHostLock) {
        if (PARALLEL_CAPABLE && parallelClassLoadingEnabled) {
            Object lock = existingHostLock;
            if (parallelLockMap != null) {
                final Object newLock = new Object();
                lock = parallelLockMap.putIfAbsent(classname, newLock);
                // putIfAbsent returns null only when newLock was the value stored.
                if (lock == null)
                    lock = newLock;
            }
            return lock;
        }
        else {
            return existingHostLock;
        }
    }

    /**
     * Non-bootstrap loaders always refuse this request with UnsupportedOperationException.
     */
    @Override
    public boolean registerAsParallelCapableForGuest(final Class callerClass, final boolean classLoaderIsSuperclass) {
        throw new UnsupportedOperationException("Only supported for bootstrap class loader");
    }

    /**
     * True only if both the class-level registration and this instance's per-guest-loader flag
     * hold.
     */
    @Override
    public boolean isRegisteredAsParallelCapableForGuest(final Class callerClass) {
        return PARALLEL_CAPABLE && parallelClassLoadingEnabled;
    }

    /**
     * Double-checked lazy creation: the volatile read skips locking once the loader exists. The
     * shared AnnotationClassLoader.CREATE_LOCK keeps racing callers from creating two annotation
     * loaders for this instance.
     */
    @Override
    public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {
        AnnotationClassLoader annoLoader = this.annotationLoader;
        if (annoLoader != null)
            return annoLoader;

        synchronized (AnnotationClassLoader.CREATE_LOCK) {
            if (this.annotationLoader == null) {
                this.annotationLoader = new AnnotationClassLoader(this.containerReference, this);
            }
            annoLoader = this.annotationLoader;
        }

        return annoLoader;
    }



    // Only for ProxyCallbackClassLoaders
    private Class<?> findLoadedClassImpl(final String hostName) {
        // Do not publicly call the standard findLoadedClass version!
        Class clazz = super.findLoadedClass(hostName);
        // A class not defined here is also looked up in the annotation loader, once one exists, so
        // both loaders answer as one namespace.
        if (clazz == null) {
            final AnnotationClassLoader acl = this.annotationLoader;
            if (acl != null) {
                clazz = acl.findLoadedClassImpl(hostName);
            }
        }

        // Do not reveal internal JREs
        if ((clazz != null) && KernelClassVerifier.isExcludedKernelClass(clazz)) {
            // Excluded kernel classes are reported as not loaded even when the JVM has them.
            return null;
        }
        return clazz;
    }

    /**
     * Synchronized so the cache is created once (initial capacity 4, concurrency level 1). Entries
     * are accepted only for classes defined by this loader, or for annotation types defined by the
     * annotation loader, including arrays of them. Anything else raises InternalError.
     */
    @Override
    public synchronized void setClassData(final Class clazz, final ClassData classData) {
        // Class data must only be set for ProxyCallbackClassLoader and AnnotationClassLoader
        ConcurrentHashMap<Class, ClassData> classDataCache = CLASS_DATA_CACHE;
        if (classDataCache == null) {
            CLASS_DATA_CACHE = classDataCache = new ConcurrentHashMap<Class, ClassData>(4, 0.75f, 1);
        }

        final ClassLoader clazzClassLoader = clazz.getClassLoader();
        if (clazzClassLoader == this) {
            classDataCache.put(clazz, classData);
        }
        else if (clazzClassLoader == annotationLoader) {
            // Array types are unwrapped to their element type before the annotation test, e.g.
            // A[][] becomes A[] and then A.
            Class rootType = clazz;
            while (rootType.isArray()) {
                rootType = rootType.getComponentType();
            }
            if (rootType.isAnnotation()) {
                classDataCache.put(clazz, classData);
            }
            else {
                VMLog.__assert(false, "attempting to set ClassData for wrong class=" + clazz);
                throw new InternalError("Cannot set class data");
            }
        }
        else {
            VMLog.__assert(false, "attempting to set ClassData for wrong class=" + clazz);
            throw new InternalError("Cannot set class data");
        }
    }



    /**
     * Reads without locking because the map is concurrent. A miss returns null for classes that
     * could legally hold data: this loader's classes and the annotation loader's annotation types
     * or arrays of them. A miss for any other class is an error.
     */
    @Override
    public ClassData getClassData(final Class clazz) {
        // Until the first setClassData call there is no cache, and every class, legal or not,
        // yields null without the checks below.
        if (CLASS_DATA_CACHE == null)
            return null;

        final ClassData data = CLASS_DATA_CACHE.get(clazz);
        if (data != null) {
            return data;
        }

        final ClassLoader clazzClassLoader = clazz.getClassLoader();
        if (clazzClassLoader == this) {
            return null;
        }
        else if (clazzClassLoader == annotationLoader) {
            Class rootType = clazz;
            while (rootType.isArray()) {
                rootType = rootType.getComponentType();
            }
            if (rootType.isAnnotation()) {
                return null;
            }
        }


        // Handle special case: Annotation interface name for annotation classes
        if ((clazzClassLoader == annotationLoader) && (Annotation.class.isAssignableFrom(clazz))) {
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
     * Get ProxyCallbackClassLoader for priming new guest Valvirel container.
     */
    public static final ProxyCallbackClassLoader attachToPrime(
            final ContainerReference containerReference,
            final ClassLoaderProxy proxy,
            final Object backendParentClassLoader,
            final Class guestClassLoadingProxyClass
    ) {
        // Bad arguments are only reported through the assertion and construction still proceeds.
        // The cast below and the constructor's parent check then decide what fails.
        if (proxy == null || backendParentClassLoader == null)
            VMLog.__assert(false, "Invalid arguments to getInstance call");
        return new ProxyCallbackClassLoader(
                containerReference,
                (ClassLoader) backendParentClassLoader,
                proxy,
                guestClassLoadingProxyClass
        );
    }

    /**
     * Builds a loader whose parent must be the bootstrap loader or another
     * ProxyCallbackClassLoader. It reads the bootstrap loader from the dereferenced container, and
     * the guest loader class decides the parallel-loading flag.
     */
    private ProxyCallbackClassLoader(
            final ContainerReference containerReference,
            final ClassLoader parentClassLoader,
            final ClassLoaderProxy proxy,
            final Class guestLoaderClass
    ) {
        // super must come first, so the parent type check below runs only after the ClassLoader
        // has been built with that parent.
        super(parentClassLoader);

        if (!(parentClassLoader instanceof BootstrapClassLoader || parentClassLoader instanceof ProxyCallbackClassLoader)) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("ClassLoader creation error");
        }

        this.containerReference = containerReference;
        this.bootstrapClassLoader = containerReference.dereference().getBootstrapClassLoader();
        this.proxy = proxy;

        this.parallelClassLoadingEnabled = bootstrapClassLoader.isRegisteredAsParallelCapableForGuest(guestLoaderClass);

        ConcurrentHashMap<String, Object> parallelLocks = null;
        if (this.parallelClassLoadingEnabled) {
            parallelLocks = new ConcurrentHashMap<String, Object>();
        }
        this.parallelLockMap = parallelLocks;
    }

    /**
     * Names of excluded kernel classes skip this loader entirely. They resolve through the
     * bootstrap loader (null loader argument) without being initialized.
     */
    @Override
    public Class<?> loadClass(final String hostName) throws ClassNotFoundException {
        // short cut for host-only loads
        if (KernelClassVerifier.isExcludedKernelClass(hostName)) {
            return Class.forName(hostName, false, null);
        }
        else {
            return loadClass(hostName, false);
        }
    }

    /**
     * Magic JVM class names are answered directly by KernelClassVerifier. Every other host name is
     * decoded to its guest name and loaded, and the result is passed to verifyLoadClassForHost
     * together with the host name.
     */
    @Override
    public Class<?> loadClass(
            final String hostName,
            final boolean resolve
    ) throws ClassNotFoundException {
        // only for well-formed java class names, do not call directly
        if (KernelClassVerifier.isMagicJVMClass(hostName)) {
            return KernelClassVerifier.getMagicJVMClass(hostName);
        }
        else {
            return KernelClassVerifier.verifyLoadClassForHost(
                    hostName,
                    loadClassUnsafe(hostName, NSLRManager.decodeName(hostName), resolve)
            );
        }
    }

    /**
     * The guest-facing entry point: the guest name is encoded to a host name. Names for which
     * isObnonexClass holds are refused before any lookup.
     */
    @Override
    public Class<?> loadGuestClass(final String guestName, final boolean resolve) throws ClassNotFoundException {
        if (BootstrapClassLoader.isObnonexClass(guestName)) {
            throw new ClassNotFoundException(guestName);
        }

        return loadClassUnsafe(NSLRManager.encodeName(guestName), guestName, resolve);
    }

    /**
     * Takes both names because lookups and delegation use the host name, while the proxy and
     * thrown exceptions use the guest name. The order is: fail without a proxy, return an
     * already-loaded class, delegate certain names to the bootstrap loader, otherwise ask the
     * proxy.
     */
    private Class<?> loadClassUnsafe(
            final String hostName,
            final String guestName,
            final boolean resolve
    ) throws ClassNotFoundException {
        if (proxy == null) {
            throw new ClassNotFoundException(guestName);
        }

        // Check if class loaded
        Class<?> clazz = findLoadedClassImpl(hostName);
        if (clazz != null) {
            return clazz;
        }



        // Load class, use bootstrap classloader as necessary
        if (BootstrapClassLoader.isObnonexClass(hostName) || KernelClassVerifier.isReflectionInflationClass(hostName)) {
            // ClassNotFoundException and LinkageError propagate unchanged, the latter after
            // logging; any other throwable becomes InternalError.
            try {
                return bootstrapClassLoader.loadClassUnsafe(hostName, guestName, resolve);
            }
            catch (ClassNotFoundException e) {
                throw e;
            }
            catch (LinkageError e) {
                VMLog.error(LOG_CATEGORY, e);
                throw e;
            }
            catch (Throwable t) {
                VMLog.__assert(false, t);
                throw new InternalError("Load class error");
            }
        }
        else {
            // Ask guest to load class
            clazz = proxy.loadClassFromHost(guestName);

            // Verify class
            if (clazz != null) {
                // A class from the proxy is accepted only if its defining loader is a
                // ClassLoaderBackend, or it is a kernel class from the bootstrap (null) loader.
                // Anything else is hidden as ClassNotFoundException. A null answer from the proxy
                // skips this check and is returned as null.
                final ClassLoader clazzLoader = clazz.getClassLoader();
                // allow a bootstrap class to be loaded by guest
                if (!(clazzLoader instanceof ClassLoaderBackend)
                        && !(clazzLoader == null && KernelClassVerifier.isKernelClass(clazz))
                    ) {
                    if (IS_DEBUG) {
                        VMLog.error(
                                LOG_CATEGORY,
                                "Guest classloader attempting to resolve a " +
                                        "non-guest/non-lunicore class=" + clazz
                        );
                    }
                    throw new ClassNotFoundException(guestName);
                }
            }
            return clazz;
        }
    }

    @Override
    public final ClassLoaderProxy getClassLoaderProxy() {
        return this.proxy;
    }

    @Override
    public Object getGuestClassLoader() {
        return proxy.getGuestClassLoader();
    }

    /**
     * Exposes the protected ClassLoader.resolveClass, which links the given class, through the
     * backend interface.
     */
    @Override
    public void resolveGuestClass(final Class<?> clazz) {
        super.resolveClass(clazz);
    }

    /**
     * Looks up the encoded host name here and in the annotation loader. The result is filtered by
     * verifyFindLoadedClassForGuest, and names matching isObnonexClass are then hidden, so callers
     * see null in each of these cases.
     */
    @Override
    public  Class<?> findLoadedGuestClass(final String guestName) {
        // Pre-check against host class masquerades
        Class clazz = KernelClassVerifier.verifyFindLoadedClassForGuest(
                guestName,
                findLoadedClassImpl(NSLRManager.encodeName(guestName))
        );
        if (clazz == null) {
            // Not loaded or am masquerading
            return null;
        }

        // Check if internal class since the internal CL may be "child" to guest CL
        if (BootstrapClassLoader.isObnonexClass(guestName)) {
            return null;
        }

        return clazz;

    }

    /**
     * This and the three setters below forward to the protected assertion-status methods of this
     * ClassLoader instance.
     */
    @Override
    public void clearGuestAssertionStatus() {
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
    public void setGuestPackageAssertionStatus(final String name, final boolean enabled) {
        super.setPackageAssertionStatus(name, enabled);
    }

    /**
     * Unprocessed bytes go through the recompiler, with isValvirelClass false.
     */
    @Override
    public Class<?> defineUnprocessedGuestClass(final String name, final byte[] b, final int off, final int len) throws ClassFormatError {
        return defineClassImpl(name, b, off, len, false);
    }

    /**
     * The bytes are defined as given, with no recompiling, and a ClassData built from memberInfo
     * is recorded. On Java 8 and earlier defineClass is called directly. On later versions the
     * duplicate check and the definition run under the class-loading lock for the name. A
     * duplicate raises LinkageError naming the guest loader's decoded class in slash form, e.g.
     * "loader (instance of com/x/MyLoader): attempted duplicate class definition for name:
     * \"a.B\"".
     */
    @Override
    public Class<?> defineProcessedGuestClass(final String name, final byte[] b, final int off, final int len, final MemberInfo memberInfo) throws ClassFormatError {
        if (IS_JAVA8MINUS) {
            @SuppressWarnings({"UnnecessaryLocalVariable"})
            final Class clazz = super.defineClass(name, b, off, len);
            final ClassData classData = new ClassData(clazz, memberInfo);
            setClassData(clazz, classData);
            return clazz;
        }
        else {
            String classNameForLock = name;
            if (classNameForLock == null) {
                // Without a name, the lock key is the class name read from the class file bytes.
                classNameForLock = (new ClassFileInfo(b)).getName();
            }

            final Class clazz;
            // Because this class registered as parallel capable, getClassLoadingLock gives a
            // per-name lock object instead of this loader.
            final Object lock = super.getClassLoadingLock(classNameForLock);
            synchronized (lock) {
                // Checking and defining under the same lock keeps callers that share it from
                // interleaving between the check and the definition.
                final Class prev = super.findLoadedClass(name);
                if (prev != null) {
                    final Object guestLoader = getGuestClassLoader();
                    String loaderName = null;
                    if (guestLoader != null) {
                        loaderName = (NSLRManager.decodeName(guestLoader.getClass())).replace('.', '/');
                    }
                    throw new LinkageError("loader (instance of " +
                            loaderName + "): attempted duplicate class definition for name: \"" + name + "\"");
                }
                else {
                    clazz = super.defineClass(name, b, off, len);
                    final ClassData classData = new ClassData(clazz, memberInfo);
                    setClassData(clazz, classData);
                }
            }
            return clazz;
        }
    }

    // Used to define Valvirel guest classes, as well as some guest classes.
    private Class<?> defineClassImpl(
            final String name,
            final byte[] b,
            final int off,
            final int len,
            final boolean isValvirelClass
    ) throws ClassFormatError {
        // Example: with b.length 100, off 60 and len 50, off + len is 110, so
        // IndexOutOfBoundsException is thrown before the recompiler sees the bytes.
        if (!(((len <= b.length) && (off <= b.length) && ((off + len) <= b.length)))) {
            throw new IndexOutOfBoundsException();
        }

        try {
            // The recompiler receives this loader and is expected to define the class in it.
            return getRecompiler().recompileAndDefineClass(
                    this,
                    name,
                    b,
                    off,
                    len,
                    isValvirelClass
            );
        }
        catch (SecurityException se) {
            // SecurityException passes through without logging; LinkageError is logged as a
            // warning and rethrown.
            throw se;
        }
        catch (LinkageError le) {
            // report linkage errors but nothing else
            VMLog.warn(LOG_CATEGORY, le);
            throw le;
        }
        catch (Throwable t) {
            VMLog.error(LOG_CATEGORY, "Failed to define class=" + name);
            VMLog.error(LOG_CATEGORY, t);
            // Any other failure is logged and rethrown as an unchecked exception; the return below
            // exists only because the compiler cannot see that the rethrow never returns.
            ThrowableBackend.rethrowAsUncheckedException(t);
            return null; // never reached
        }
    }


    /**
     * Renders the guest loader's class and identity hash in hex, e.g.
     * "ProxyCallbackClassLoader[proxy=com.x.MyLoader@1b6d3586]". A missing proxy or guest loader
     * gives "ProxyCallbackClassLoader[proxy=null]".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProxyCallbackClassLoader[proxy=");
        final ClassLoaderProxy thisProxy = this.proxy;
        if (thisProxy != null) {
            final Object realGuestLoader = thisProxy.getGuestClassLoader();
            if (realGuestLoader != null) {
                sb
                        .append(realGuestLoader.getClass().getName())
                        .append("@")
                        .append(Integer.toHexString(System.identityHashCode(realGuestLoader)))
                        .append("]");
                return sb.toString();
            }
        }
        return sb.append("null]").toString();
    }

    @Override
    public ContainerReference getContainerReference() {
        return containerReference;
    }

    @Override
    public byte[] getResourceForHost(String resourceName) throws IOException {
        // Resource bytes for the host come entirely from the guest proxy.
        return proxy.getResourceForHost(resourceName);
    }

    @Override
    public String findResourceForGuest(String resourceName) {
        // This loader always answers null here, for any name.
        return null;
    }

    @Override
    public String[] findResourcesForGuest(String resourceName) throws IOException {
        return null;
    }

    @Override
    public GuestRecompiler getRecompiler() {
        // Obtained from the static GuestRecompiler.getRecompiler on each call; nothing is stored
        // in this loader.
        return GuestRecompiler.getRecompiler();
    }

    @Override
    public String isDisallowedClass(String className) {
        return checkProhibitedPackages(className);
    }

    /**
     * Returns the first prohibited prefix that className starts with, or null when none matches or
     * className is null. Names that also start with ProGuardNames.VALVIREL_HANDLE_JAF_PACKAGE are
     * exempt. If the list held "java.", then "java.lang.Foo" would return "java.".
     */
    public static final String checkProhibitedPackages(String className) {
        if (className == null) {
            return null;
        }
        for (String offlimits : PROHIBITED_GUEST_PACKAGES) {
            if (className.startsWith(offlimits) && !className.startsWith(ProGuardNames.VALVIREL_HANDLE_JAF_PACKAGE)) {
                return offlimits;
            }
        }
        return null;
    }

    /**
     * Static wrappers around ClassLoader and URLClassLoader methods; each takes the target loader
     * as its first argument and returns that method's result.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        // Class Loader Support
        private static Package getPackage(final ClassLoader classLoader, final String name) {
            return classLoader.getPackage(name);
        }
        private static void addUrl(final URLClassLoader urlClassLoader, final URL url) {
            urlClassLoader.addURL(url);
        }
        /**
         * Finds the resource with the given name.
         */
        private static URL findResource(final ClassLoader classLoader, final String resName) {
            return classLoader.findResource(resName);
        }
        /**
         * Returns an enumeration of URL objects representing all of the resources.
         *
         * @param   name
         *          The resource name
         *
         * @throws  IOException
         *          If I/O errors occur
         *
         * @see  ClassLoader#findResources(String)
         */
        private static Enumeration<URL> findResources(final ClassLoader classLoader, final String name) throws IOException {
            return classLoader.findResources(name);
        }
    }
}
