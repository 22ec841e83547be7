package java.lang;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.InputStreamUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.VC;
import valvirel.handle.VCBootHelper;
import valvirel.handle.harmony.lang.RuntimePermissionCollection;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.JavaAgentImpl;
import valvirel.handle.lang.ReflectHandle;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.lunicore.LunicoreHelper;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.KernelClassVerifier;

import sun.misc.CompoundEnumeration;
import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;
import sun.reflect.annotation.AnnotationInvocationHandler;

/**
 * class Loader is an abstract class responsible for loading Guest classes.
 *
 * Each instance is attached to a host-side ClassLoaderBackend, which calls
 * back into the guest loader through a ProxyHelper.
 */
public abstract class ClassLoader {

    /**
     * Access to the java.lang.ClassLoaderNiceToStringFlag.enabled field
     * Will be false forever if this is not a SAP JVM, as the field does not exist.
     */
    private static boolean isClassLoaderNiceToStringFlagEnabled = false;
    private static boolean isClassLoaderNiceToStringFlagInitialized = false;

    private static final boolean IS_SAP = BootInfo.getJRE().isSAP();

    private static volatile long classLoaderCount = 0;

    private byte[] name;
    private byte[][] urls;
    private ClassLoader[] otherParents;
    private byte[][] sapDependencies;
    private boolean isDisabled = false;
    private long uniqueId;
    private long creationTime;
    private int identityHashCode;

    public final synchronized void setClassLoaderDisabled() {
        isDisabled = true;
    }

    private boolean hasDefinedAny0() {
        return classes.size() > 0;
    }

    public final synchronized boolean setClassLoaderInfo(byte[] name, byte[][] urls,
            ClassLoader[] otherParents, byte[][] sapDependencies) {
        // This is a one-shot setter. It refuses once any of the four fields is non-null or this
        // loader has defined a class. Passing null for a field leaves it unset, so a later call
        // can still succeed if every field is still null.
        if (this.name != null || this.urls != null || this.otherParents != null
                || this.sapDependencies != null || hasDefinedAny0()) {
            return false;
        }
        this.name = name;
        this.urls = urls;
        this.otherParents = otherParents;
        this.sapDependencies = sapDependencies;
        return true;
    }

    @Inaccessible
    private static final boolean getIsClassLoaderNiceToStringFlagEnabled() {
        if (!IS_SAP) {
            return false;
        }
        // The flag is read only once system properties are initialized. Until then the method
        // returns false and tries again on the next call. After a successful read the value is
        // cached.
        if (!isClassLoaderNiceToStringFlagInitialized && VCBootHelper.isSystemPropertiesInitialized()) {
            FieldAccess isClassLoaderNiceToStringFlagEnabledField = new FieldAccess("java/lang/ClassLoaderNiceToStringFlag.enabled");
            isClassLoaderNiceToStringFlagEnabled = isClassLoaderNiceToStringFlagEnabledField.getBoolean(null);
            isClassLoaderNiceToStringFlagInitialized = true;
        }
        return isClassLoaderNiceToStringFlagEnabled;
    }

    @Override
    public String toString() {
        if (getIsClassLoaderNiceToStringFlagEnabled()) {
            try {
                return toNiceString();
            } catch (UnsupportedEncodingException e) {
                // fall back to superclass implementation
            }
        }
        return super.toString();
    }

    private String getShortName(ClassLoader loader) throws UnsupportedEncodingException {
        if (loader == null) {
            return "<bootstrap>";
        } else if (loader.name != null) {
            // The parent passed in comes from getParent, so the bootstrap loader shows as
            // <bootstrap>.
            return new String(loader.name, "UTF-8") + "@" + loader.uniqueId;
        } else {
            return loader.getClass().getName() + "@" + loader.uniqueId;
        }
    }

    private String toNiceString() throws UnsupportedEncodingException {
        StringBuffer result = new StringBuffer();

        // For example, name app, id 3, a bootstrap parent and urls u1 and u2 give "app
        // [class=<loader class>,id=3,parents=<bootstrap>,urls=u1,u2]".
        if (name != null) {
            result.append(new String(name, "UTF-8"));
            result.append(" [class=");
            result.append(getClass().getName());
            result.append(',');
        } else {
            result.append(getClass().getName());
            result.append(" [");
        }

        result.append("id=");
        result.append(uniqueId);
        // isDisabled is set by setClassLoaderDisabled and is read here.
        if (isDisabled) {
            result.append(",disabled");
        }

        result.append(",parents=");
        result.append(getShortName(getParent()));

        if (otherParents != null && otherParents.length > 0) {
            for (int i = 0; i < otherParents.length; i++) {
                result.append(',');
                result.append(getShortName(otherParents[i]));
            }
        }

        if (urls != null && urls.length > 0) {
            result.append(",urls=");
            result.append(new String(urls[0], "UTF-8"));
            for (int i = 1; i < urls.length; i++) {
                result.append(',');
                result.append(new String(urls[i], "UTF-8"));
            }
        }

        if (sapDependencies != null && sapDependencies.length > 0) {
            result.append(",dependencies=");
            result.append(new String(sapDependencies[0], "UTF-8"));
            for (int i = 1; i < sapDependencies.length; i++) {
                result.append(',');
                result.append(new String(sapDependencies[i], "UTF-8"));
            }
        }

        result.append(']');

        return result.toString();
    }

    /**
     * This is the loader to actually use for all operations on this Guest
     * ClassLoader.
     */
    @Inaccessible
    private static final class ProxyHelper implements ClassLoaderProxy {

        public final ClassLoader guestLoader;

        private ProxyHelper(ClassLoader loader) {
            guestLoader = loader;
        }

        @Override
        public Class loadClassFromHost(String name) throws ClassNotFoundException {
            // On Java 7 and later the host goes through loadClassInternal, which locks this loader
            // unless it is registered as parallel capable.
            if (BootInfo.getJRE().isJava7Plus()) {
                return guestLoader.loadClassInternal(name);  // call through to the Guest ClassLoader
            } else {
                return guestLoader.loadClass(name);  // call through to the Guest ClassLoader
            }
        }

        @Override
        public byte[] getResourceForHost(String resource) throws IOException {
            // This loader's own findResource is tried first. Only then does getResource run, which
            // asks the parents first.
            URL url = guestLoader.findResource(resource);
            if (url == null) {
                url = guestLoader.getResource(resource);
                if (url == null) {
                    return null;
                }
            }

            // getBytes closes the stream, also when reading fails.
            return InputStreamUtils.getBytes(url.openStream());
        }

        @Override
        public Object getGuestClassLoader() {
            return guestLoader;
        }

        @Override
        public void initBootstrapClass(Class clazz, String codeSource) {
            // These two calls always go to the bootstrap loader, whichever guest loader this
            // helper wraps.
            bootstrapClassLoader.initBootstrapClass(clazz, codeSource);
        }

        @Override
        public void SET_GLOBAL_LIVE() {
            bootstrapClassLoader.SET_GLOBAL_LIVE();
        }

        @Override
        public ClassLoaderBackend getClassLoaderBackend(Object loader) {
            // The argument may be a guest loader or this helper type. Anything else is treated as
            // an internal error.
            if (loader instanceof ClassLoader) {
                return ((ClassLoader) loader).getAttachedBackend();
            } else if (loader instanceof ProxyHelper) {
                return ((ProxyHelper) loader).guestLoader.getAttachedBackend();
            } else {
                VMLog.__assert(false, "unknown loader=" + loader);
                throw new InternalError("Guest ClassLoader error");
            }
        }
    }

    /** contains all packages defined by this ClassLoader instance */
    @Inaccessible
    final HashMap<String, Package> definedPackages = new HashMap<String, Package>();
    /** this is implicitly synchronized */
    private final Vector classes = new Vector();
    @Inaccessible
    private final Hashtable packageCertificates = new Hashtable();
    public ClassLoader parentClassLoader;
    private static ConstructorAccess<Package> PACKAGE_CONSTRUCTOR_JAVA4 = null;
    private static ConstructorAccess<Package> PACKAGE_CONSTRUCTOR_JAVA5PLUS = null;

    /**
     * Constructor used only by the bootstrap class loader.
     */
    @Inaccessible
    ClassLoader(valvirel.host.BootstrapClassLoader vbcl) {
        // Only one bootstrap loader may exist. The field is assigned in the BootstrapClassLoader
        // constructor after this check, so a second construction fails here.
        if (bootstrapClassLoader != null) {
            VMLog.__assert(false, "BootstrapLoaderPrime already initialised.");
            throw new InternalError("Bootstrap ClassLoader error");
        }

        attachedBackend = vbcl;
        parentClassLoader = null;
        proxyHelper = new ProxyHelper(this);
    }

    private static final MethodAccess<Class<?>> GET_CALLER_CLASS_NO_ARG =
            new MethodAccess<Class<?>>(
            BuiltInSelfTest.REFLECTION,
            "sun/reflect/Reflection.getCallerClass()Ljava/lang/Class;"
            );

    /**
     * Constructs a new ClassLoader using the system ClassLoader as
     * its parent ClassLoader.
     */
    protected ClassLoader() {
        // The system loader may still be null during startup, in which case the bootstrap loader
        // becomes the parent.
        this(getSystemClassLoader());
    }

    /**
     * Constructs a new ClassLoader using the given ClassLoader as its parent.
     */
    protected ClassLoader(ClassLoader parent) {
        if (attachedBackend != null) {
            // should never happen
            VMLog.__assert(false, "shouldn't happen");
            throw new InternalError("ClassLoader initialization error");
        }

        // The security check is outside the try, so its SecurityException reaches the caller
        // unchanged instead of becoming InternalError.
        SecurityManager sc = System.getSecurityManager();
        if (sc != null) {
            sc.checkCreateClassLoader();
        }

        // The id counter advances only when IS_SAP is set. Otherwise uniqueId stays 0.
        if (IS_SAP) {
            synchronized (ClassLoader.class) {
                uniqueId = classLoaderCount++;
            }
            creationTime = System.currentTimeMillis();
            identityHashCode = System.identityHashCode(this);
        }

        try {
            // A null parent means the bootstrap loader, so for every loader built here
            // parentClassLoader is never null. Only the bootstrap loader has a null parent, which
            // is where the parent-first walks end.
            if (parent == null) {
                parent = bootstrapClassLoader;
            }
            parentClassLoader = parent;
            proxyHelper = new ProxyHelper(this);
            attachedBackend = ProxyCallbackClassLoader.attachToPrime(
                    VC.getContainerReference(), proxyHelper,
                    parentClassLoader.attachedBackend, getClass());
        } catch (Throwable th) {
            VMLog.__assert(false, th); // sanity check, should never be thrown
            throw new InternalError("ClassLoader initialization error"); 
        }
    }

    private static final MethodAccess ALLOW_ARRAY_SYNTAX =
            new MethodAccess(
            BuiltInSelfTest.CLASSLOADING,
            "sun/misc/VM.allowArraySyntax()Z"
            );

    /**
     * Rejects names containing '/' and, unless the VM allows array syntax,
     * names starting with '['.
     */
    private boolean checkName(String name) {
        // Null and empty names are accepted. Array syntax is refused only when VM.allowArraySyntax
        // exists and returns false.
        if (name != null && name.length() != 0) {
            if (name.indexOf('/') != -1) {
                return false;
            }

            if (ALLOW_ARRAY_SYNTAX.isSupported()) {
                if (!ALLOW_ARRAY_SYNTAX.invokeBoolean(null)
                        && name.charAt(0) == '[') {
                    return false;
                }
            }

            return true;
        }

        return true;
    }

    private Class findBootstrapClass(String name) throws ClassNotFoundException {
        if (name == null) {
            // On Java 7 and later a missing class gives null. Older versions throw
            // ClassNotFoundException instead.
            if (BootInfo.getJRE().isJava7Plus()) {
                return null;
            }
            throw new ClassNotFoundException(name);
        }

        try {
            // Names starting with '[' are looked up as primitive array classes, and '/' separators
            // are turned into dots.
            if (name.startsWith("[")) {
                return ClassBackend.forNameForPrimitiveArrayClass(
                        name, false);
            }

            if (name.contains("/")) {
                name = name.replace('/', '.');
            }
            return bootstrapClassLoader.loadClass(name, false);
        } catch (ClassNotFoundException e) {
            if (BootInfo.getJRE().isJava7Plus()) {
                return null;
            }
            throw e;
        }
    }

    private Class findBootstrapClass0(String name) throws ClassNotFoundException {
        if (!checkName(name)) {
            throw new ClassNotFoundException(name);
        }

        return findBootstrapClass(name);
    }

    private static URL getBootstrapResource(String resource) {
        return bootstrapClassLoader.findResource(resource);
    }

    /** Get the system ClassLoader
     * @return system ClassLoader
     *
     * When a security manager is installed, callers loaded by a loader other
     * than the system ClassLoader need the permission to get the class loader.
     */        
    @CallerSensitive
    public static ClassLoader getSystemClassLoader() {
        SecurityManager sc = System.getSecurityManager();
        if (sc != null) {
            Class callerClass = VMStack.getCallerClass(0);
            if (callerClass != null) {
                ClassLoader callerLoader = ClassHandle.getClassLoaderSafe(callerClass);
                // Callers loaded by the bootstrap loader (a null loader) or by the system loader
                // itself skip the permission check.
                if (callerLoader != null && callerLoader != systemClassLoader) {
                    sc.checkPermission
                        (RuntimePermissionCollection.GET_CLASS_LOADER_PERMISSION);
                }
            }
        }
        return systemClassLoader;
    }

    /** convenience method: get a system (aka application) resource as a URL
     *
     * The name of a resource is a '/' separated path name that identifies
     * the resource.
     *
     * @param name identifies the guest resource
     * @return a URL to the guest resource, otherwise null
     */
    public static URL getSystemResource(String name) {
        ClassLoader cl = getSystemClassLoader();
        if (cl != null) {
            return cl.getResource(name);
        }
        return null;
    }

    /** convenience method: get a system (aka application) resource as an
     * InputStream
     *
     * The name of a resource is a '/' separated path name that identifies
     * the resource.
     *
     * @param name identifies the guest resource
     * @return an InputStream to the guest resource, otherwise null
     */
    public static InputStream getSystemResourceAsStream(String name) {
        ClassLoader cl = getSystemClassLoader();
        if (cl != null) {
            return cl.getResourceAsStream(name);
        }
        return null;
    }

    /** convenience method: get a system (aka application) resources as an 
     * enumeration of URL objects.
     *
     * The name of a resource is a '/' separated path name that identifies
     * the resource.
     *
     * @param name identifies the guest resources
     * @return an enumeration of the URLs of the guest resources, otherwise
     * null
     */
    public static Enumeration<URL> getSystemResources(String name) throws IOException {
        ClassLoader cl = getSystemClassLoader();
        if (cl != null) {
            return cl.getResources(name);
        }
        return null;
    }

    /**
     * Clear the current assertion status setting for this classloader's
     * backend.
     */
    public void clearAssertionStatus() {
        attachedBackend.clearGuestAssertionStatus();
    }

    /** Get the current ClassLoader's parent
     * @return parent ClassLoader
     */
    @CallerSensitive
    public final ClassLoader getParent() {
        SecurityManager sc = System.getSecurityManager();
        if (sc != null) {
            ClassLoader callerLoader;
            if (VMStack.getCallerClass(0) == null) {
                callerLoader = getParent0();
            } else {
                callerLoader = ClassHandle.getClassLoaderSafe(VMStack.getCallerClass(0));
            }
            // No permission is needed when the caller's loader is the parent or one of its
            // ancestors, or when the caller has no loader. Without a caller class the parent
            // itself is used as the caller's loader.
            if (callerLoader != null && !parentClassLoader.isSameOrAncestor(callerLoader)) {
                sc.checkPermission
                    (RuntimePermissionCollection.GET_CLASS_LOADER_PERMISSION);
            }
        }
        return getParent0();
    }

    @Inaccessible
    private final ClassLoader getParent0() {
        ClassLoader parent;
        // The bootstrap loader is reported as null, so callers never receive the bootstrap
        // instance itself.
        if ((parent = parentClassLoader) != bootstrapClassLoader) {
            return parent;
        }
        return null;
    }

    /** Get a URL to a guest resource, if present.
     * Firstly, the parent loader is consulted, if not null
     * Next, if not found by the parent(s), the resource is searched for
     * by the current ClassLoader (findResource(String))
     *
     * @param name identifies the guest resource
     * @return a URL to the guest resource, otherwise null
     */
    public URL getResource(String name) {
        URL foundResource = null;
        ClassLoader parent = parentClassLoader;
        if (parent != null) {
            foundResource = parent.getResource(name);
        }
        if (foundResource != null) {
            return foundResource;
        }
        return findResource(name);
    }

    /** get an InputStream to a Guest resource
     * @param name identifies the guest resource
     * @return an InputStream to the guest resource, otherwise null
     */
    public InputStream getResourceAsStream(String name) {
        URL foundResource = getResource(name);
        if (foundResource != null) {
            try {
                // An I/O failure on opening is reported as null, like a missing resource.
                return foundResource.openStream();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** get an enumeration of all URLs to the named guest resource:
     * those found by the parent followed by those found by this loader
     */
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration parentEnums = null, thisEnums;
        ClassLoader parent = parentClassLoader;
        if (parent != null) {
            parentEnums = parent.getResources(name);
        }
        thisEnums = findResources(name);
        // When neither side has elements, the empty array is used. Otherwise the parent's results
        // come before this loader's.
        Enumeration[] source = EMPTY_ENUMERATION;
        if ((parentEnums != null && parentEnums.hasMoreElements()) ||
                (thisEnums != null && thisEnums.hasMoreElements())) {
            source = new Enumeration[]{parentEnums, thisEnums};
        }
        return new CompoundEnumeration(source);
    }

    /** loadClass - traverse the parent ClassLoader hierarchy to load
     * a class, if not already loaded
     *
     * @return non-null Class for the given class name
     * @throws ClassNotFoundException
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    public void setClassAssertionStatus(String name, boolean flag) {
        attachedBackend.setGuestClassAssertionStatus(name, flag);
    }

    public void setDefaultAssertionStatus(boolean flag) {
        attachedBackend.setGuestDefaultAssertionStatus(flag);
    }

    public void setPackageAssertionStatus(String name, boolean flag) {
        attachedBackend.setGuestPackageAssertionStatus(name, flag);
    }

    /** defineClassCond
     *
     * The verify flag is ignored.
     */
    private final Class<?> defineClassCond(String name, ByteBuffer b, ProtectionDomain dom, boolean verify) {
        return defineClass(name, b, dom);
    }

    /** defineClassCond
     *
     * The verify flag is ignored.
     */
    private final Class<?> defineClassCond(String name, byte[] b, int off, int len, ProtectionDomain dom, boolean verify) {
        return defineClass(name, b, off, len, dom);
    }

    @Inaccessible
    private static Class<?> defineClassNoClassLoader(String name, byte[] data, int offset, int len) {
        return bootstrapClassLoader.defineClass(name, data, offset, len, null); // the bootstrap backend will be used
    }

    /** define a Guest class where the class name is expected to be found in
     * the Guest byte[] data.
     *
     * @see #defineClass(String, byte[], int, int, ProtectionDomain)
     * @param data
     * @param offset the index into data, the location of which the class data
     *  starts
     * @param len number of bytes beyond the offset point
     * @return a non-null Class object
     * @throws ClassFormatError when the data is not a valid guest class
     *          an IndexOutOfBoundsException if the supplied offset and len are outside
     *          of the data
     */
    @Deprecated
    protected final Class<?> defineClass(byte[] data, int offset, int len) throws ClassFormatError {
        return defineClassUnsafe(null, data, offset, len, null, false);
    }

    /** delivers a class to the vm, but does not resolve it
     */
    protected final Class<?> defineClass(String name, byte[] data, int offset, int len) throws ClassFormatError {
        return defineClassUnsafe(name, data, offset, len, null, false);
    }

    /** defines the class with given name, from the byte buffer, in the
     * context of the given protection domain
     */
    protected final Class<?> defineClass(String name, ByteBuffer buffer, ProtectionDomain protectionDomain)
            throws ClassFormatError {
        int len = buffer.remaining();
        if (buffer.hasArray()) {
            // An array-backed buffer is read in place from position plus arrayOffset, and its
            // position is not moved. For example, arrayOffset 4 and position 10 start the class
            // bytes at index 14. A buffer without an array is copied, which advances its position
            // by len.
            return defineClassUnsafe(name, buffer.array(), buffer.position() + buffer.arrayOffset(), len, protectionDomain, false);
        } else {
            byte[] tb = new byte[len];
            buffer.get(tb);
            return defineClassUnsafe(name, tb, 0, len, protectionDomain, false);
        }
    }

    protected final Class<?> defineClass(String name, byte[] data, int offset, int len, ProtectionDomain domain) throws ClassFormatError {
        return defineClassUnsafe(name, data, offset, len, domain, false);
    }

    @Inaccessible
    public static Class<?> defineProxyClass(ClassLoader loader, String name, byte[] data, int offset, int len) throws ClassFormatError {
        // A null loader defines into the bootstrap loader. Proxy classes always get the bootstrap
        // default domain and are unrestricted.
        if (loader == null) {
            // replace the loader with the VC Bootstrap loader
            loader = bootstrapClassLoader;
        }

        // define the proxy class
        return loader.defineClassUnsafe(name, data, offset, len,
                bootstrapClassLoader.getDefaultDomain(), true);
    }

    @Inaccessible
    public final Class<?> defineClassUnsafe(String name, byte[] data, int offset, int len,
            ProtectionDomain domain, boolean unrestricted) {
        domain = preDefineClass(name, domain, unrestricted);

        // The bounds check runs after preDefineClass, so name, package and signer checks happen
        // first, and a package's first signer set is recorded even when the bounds then fail.
        if (offset < 0 || len < 0 || offset + len > data.length) {
            throw new IndexOutOfBoundsException(
                    "Either offset or len is outside of the data array");
        }
        try {
            if (BootInfo.getJRE().isJava5Plus() && !(this instanceof BootstrapClassLoader)) {
                // Agent transformation is skipped for the bootstrap loader. When an agent returns
                // new bytes, offset and len are reset to cover the whole transformed array.
                byte[] transformed = JavaAgentImpl.invokeTransformClassFromGuest(this,
                        null, name, data, offset, len, domain);
                if (transformed != null) {
                    data = transformed;
                    offset = 0;
                    len = transformed.length;
                }
            }
            // attach to the VM
            Class clazz = attachedBackend.defineUnprocessedGuestClass(name, data, offset, len);
            postDefineClass(clazz, domain);
            return clazz;
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (SecurityException e) {
            throw e;
        } catch (LinkageError e) {
            VMLog.warn(LogCategory.CLASS_LOADER_SUPPORT, "LinkageError while defining guest class=" + name + " with error=" + e.toString(), e);
            throw e;
        } catch (Throwable t) {
            VMLog.error(LogCategory.CLASS_LOADER_SUPPORT, t);
            ThrowableBackend.rethrowAsUncheckedException(t);
            // This is reached only if rethrowAsUncheckedException returns normally.
            return null;
        }
    }

    @Inaccessible
    public ClassData postDefineClass(Class clazz,
            ProtectionDomain protectionDomain) 
            throws LinkageError {
        if (clazz.isArray()) {
            BuiltInSelfTest.CLASSLOADING.failIfEnabled(null,
                    "Illegal array class '", String.valueOf(clazz), "'");
        }

        Certificate[] certs = null;
        if (protectionDomain.getCodeSource() != null) {
            certs = protectionDomain.getCodeSource().getCertificates();
            // Signers are dropped for array and primitive classes.
            if (certs != null) {
                if (!allowSetSigners(clazz)) {
                    certs = null;
                }
            }
        }

        ClassData classData;
        // A guest class reuses the ClassData the backend already holds. A non-guest class gets new
        // ClassData registered through ReflectHandle, and the instance that call returns is the
        // one kept.
        if (ClassBackend.isGuestClassUnchecked(clazz)) {
            classData = attachedBackend.getClassData(clazz);
            if (classData == null) {
                BuiltInSelfTest.CLASSLOADING.fail("Missing class data for '" + clazz + "'");
            }
            classData.setProtectionDomain(protectionDomain);
            classData.setSigners(certs);
        } else {
            // register metadata
            classData = new ClassData(clazz);
            classData.setProtectionDomain(protectionDomain);
            classData.setSigners(certs);
            classData = ReflectHandle.setNonGuestClassData(clazz, classData);
        }

        // The bootstrap loader does not record built-in classes in the classes list. Every other
        // definition is recorded, which also makes setClassLoaderInfo refuse from then on.
        if (this instanceof BootstrapClassLoader) {
            // built-in classes are not remembered
            if (!bootstrapClassLoader.isObnonexClassOrResource(clazz)) {
                classes.add(clazz);
            }
        } else {
            classes.add(clazz);
        }

        return classData;
    }

    /**
     * Performs validity checks and name processing for a class which is about
     * to be defined.
     */
    @Inaccessible
    ProtectionDomain preDefineClass(String name,
            ProtectionDomain domain, boolean allowProhibited) {
        // 47 is the character code of '/'. A null name, as used by defineClass(byte[], int, int),
        // passes this check and skips the signer check below.
        if (name != null && name.indexOf(47) != -1) {
            throw new NoClassDefFoundError("The name is expected "
                    + "in binary (canonical) form, therefore '/' symbols are not allowed: " + name);
        }

        if (domain == null) {
            domain = getDefaultDomain();
        }

        // throws exception when the package is prohibited
        String packageName = definePackageName(name, allowProhibited);

        // all classes of a package must have the same signers
        if (name != null) {
            checkCertificates(packageName,
                    domain.getCodeSource(), allowProhibited);
        }

        return domain;
    }

    /**
     * Gets the protection domain for a non-guest class: the bootstrap
     * domain for kernel classes, otherwise the default domain of this loader.
     */
    @Inaccessible
    public ProtectionDomain preDefineNonGuestClass(Class clazz) {
        // Kernel classes get the bootstrap default domain, and all other non-guest classes get
        // this loader's.
        if (KernelClassVerifier.isKernelClass(clazz)) {
            return bootstrapClassLoader.getDefaultDomain();
        }

        return getDefaultDomain();
    }

    @Inaccessible
    public ProtectionDomain getDefaultDomain() {
        // cache it for fastpath
        ProtectionDomain pd = defaultDomain;
        if (pd != null) {
            return pd;
        }

        // The default domain has a code source with no location and no certificates, and null
        // permissions. It is built on first use and cached.
        return defaultDomain =
                new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null,
                this, null);
    }

    /**
     * Must throw exception when package is prohibited.
     */
    @Inaccessible
    static String definePackageName(String className, boolean allowProhibited) {
        // For example, java.util.Map gives java.util, and a class without a dot gives the empty
        // package name. With allowProhibited the prohibited-package check is skipped.
        String packageName = getPackageNameFromClassName(className);
        if (allowProhibited) {
            return packageName;
        }

        String prohibitName = ProxyCallbackClassLoader.checkProhibitedPackages(packageName);
        if (prohibitName != null) {
            throw new SecurityException("It is not allowed to define classes inside the "
                    + prohibitName + "* package: " + className);
        }

        return packageName;
    }

    /**
     * Gets the name of the package for the given class.
     */
    @Inaccessible
    static String getPackageNameFromClassName(String className) {
        if (className == null) {
            return null;
        }
        // A null class name gives a null package name.
        int lastDot = className.lastIndexOf('.');
        return lastDot == -1 ? "" : className.substring(0, lastDot);

    }

    /** defines a guest package for this ClassLoader
     *
     * @throws IllegalArgumentException if the package is already defined
     *  by this loader or one of its parents
     */
    protected Package definePackage(String name, String specTitle, String specVersion, String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) throws IllegalArgumentException {
        synchronized (definedPackages) {
            // make sure the package isn't already defined
            if (getPackage(name) != null) {
                throw new IllegalArgumentException("Package " + name + " has been already defined.");
            }
            Package pkg = createOrGetPackage(name,
                    specTitle, specVersion, specVendor,
                    implTitle, implVersion, implVendor, sealBase);
            definedPackages.put(name, pkg);
            return pkg;
        }
    }

    /**
     * Create a new package for this ClassLoader if not yet defined.
     *
     * @param name package name
     * @param specTitle specification title
     * @param specVersion specification version
     * @param specVendor specification vendor
     * @param implTitle implementation title
     * @param implVersion implementation version
     * @param implVendor implementation vendor
     * @param sealBase the sealBase for the package
     * @return a new package or, if previously defined, the package
     */
    private final Package createOrGetPackage(String name, String specTitle,
            String specVersion, String specVendor, String implTitle,
            String implVersion, String implVendor, URL sealBase) {
        Package pkg;
        synchronized (definedPackages) {
            // An existing package is returned unchanged, and the arguments are then ignored.
            pkg = definedPackages.get(name);
            if (pkg == null) {
                Package pkg_r = null;

                // use the Package constructor available on this JRE
                if (PACKAGE_CONSTRUCTOR_JAVA4 == null) {
                    PACKAGE_CONSTRUCTOR_JAVA4 = new ConstructorAccess(
                            BuiltInSelfTest.CLASSLOADING,
                            "java/lang/Package.<init>(Ljava/lang/String;"
                            + "Ljava/lang/String;Ljava/lang/String;"
                            + "Ljava/lang/String;Ljava/lang/String;"
                            + "Ljava/lang/String;Ljava/lang/String;"
                            + "Ljava/net/URL;)V");
                }
                if (PACKAGE_CONSTRUCTOR_JAVA4.isSupported()) {
                    pkg_r = PACKAGE_CONSTRUCTOR_JAVA4.newInstance(
                            name,
                            specTitle, specVersion, specVendor,
                            implTitle, implVersion, implVendor,
                            sealBase);
                } else {
                    if (PACKAGE_CONSTRUCTOR_JAVA5PLUS == null) {
                        PACKAGE_CONSTRUCTOR_JAVA5PLUS = new ConstructorAccess(
                                BuiltInSelfTest.CLASSLOADING,
                                "java/lang/Package.<init>(Ljava/lang/String;"
                                + "Ljava/lang/String;Ljava/lang/String;"
                                + "Ljava/lang/String;Ljava/lang/String;"
                                + "Ljava/lang/String;Ljava/lang/String;"
                                + "Ljava/net/URL;Ljava/lang/ClassLoader;)V");
                    }
                    pkg_r = PACKAGE_CONSTRUCTOR_JAVA5PLUS.newInstance(
                            name,
                            specTitle, specVersion, specVendor,
                            implTitle, implVersion, implVendor,
                            sealBase, this);
                }

                pkg = pkg_r;
                definedPackages.put(name, pkg);
            }
        }
        return pkg;
    }

    /**
     * Overridden by an implementing subclass to find a guest class
     * from the data passed into the defineClass method.
     */
    protected Class<?> findClass(String name)
            throws ClassNotFoundException {
        throw new ClassNotFoundException("Can not find class " + name);
    }

    public String findLibrary(String name) {
        return null;
    }

    /**
     * @return either a previously loaded Guest class or null
     */
    public final Class<?> findLoadedClass(String name) {
        return attachedBackend.findLoadedGuestClass(name);
    }

    public URL findResource(String name) {
        return null;
    }

    @Inaccessible
    private final URL findResourceFromHost(String name) {
        String raw = attachedBackend.findResourceForGuest(name);
        if (raw == null) {
            return null;
        }
        try {
            return new URL(raw);
        } catch (MalformedURLException e) {
            VMLog.error(LogCategory.CLASS_LOADER_SUPPORT, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public Enumeration<URL> findResources(String name) throws IOException {
        return new CompoundEnumeration(EMPTY_ENUMERATION);
    }

    @Inaccessible
    private final Enumeration<URL> findResourcesFromHost(String name) throws IOException {
        String[] raw = attachedBackend.findResourcesForGuest(name);
        if (raw == null) {
            return new CompoundEnumeration(EMPTY_ENUMERATION);
        }

        URL[] list = new URL[raw.length];
        try {
            for (int i = 0; i < list.length; i++) {
                list[i] = new URL(raw[i]);
            }
        } catch (MalformedURLException e) {
            list = new URL[0];
        }
        final URL[] array = list;
        return new Enumeration<URL>() {

            private int position = 0;

            @Override
            public boolean hasMoreElements() {
                return position < array.length;
            }

            @Override
            public URL nextElement() {
                if (hasMoreElements()) {
                    URL u = array[position];
                    position++;
                    return u;
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    protected final Class<?> findSystemClass(String name)
            throws ClassNotFoundException {
        return getSystemClassLoader().loadClass(name, false);
    }

    /** synchronized access to defined packages */
    @Inaccessible
    private final Package getPackage0(String name) {
        // A null package name is rejected with NullPointerException.
        if (name == null) {
            throw new NullPointerException();
        }
        Package p;
        synchronized (definedPackages) {
            p = definedPackages.get(name);
        }
        return p;
    }

    public Package getPackage(String name) {
        // First try to find locally defined package
        Package pkg = getPackage0(name);
        if (pkg != null) {
            return pkg;
        }

        // If not found - try to find it in the parent
        if (parentClassLoader != null) {
            pkg = parentClassLoader.getPackage(name);
            if (pkg != null) {
                return pkg;
            }
        }

        return null;
    }

    public Package[] getPackages() {
        ArrayList<Package> packages = new ArrayList<Package>();
        fillPackages(packages);
        return packages.toArray(new Package[0]);
    }

    /** loadClass - the procedure starts by determining if the class has been
     * loaded, and if not the parent ClassLoader is asked to locate the class;
     * finally, if not found, findClass is called.
     *
     * @param name a String naming the Guest class to be loaded
     * @param resolve true to make the class loaded ready for use
     * @return the loaded Guest class, represented as a non-null Class
     * @throws ClassNotFoundException when the name is unknown to this/parent
     *                                ClassLoaders.
     */
    protected Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // Java 7+ uses a per-class loading lock, older versions lock the loader
        if (BootInfo.getJRE().isJava7Plus()) {
            return loadClassJava7Plus(name, resolve);
        } else {
            return loadClassJava6Minus(name, resolve);
        }
    }

    @Inaccessible
    private synchronized Class<?> loadClassJava6Minus(
            String name, boolean resolve)
            throws ClassNotFoundException {

        if (name == null) {
            throw new NullPointerException();
        }
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            // When the parent is the bootstrap loader, a name containing '/' fails at once,
            // without asking the parent or findClass.
            if (parentClassLoader == bootstrapClassLoader && name.indexOf("/") != -1) {
                throw new ClassNotFoundException(name);
            } else {
                try {
                    // The parent's ClassNotFoundException is swallowed so that findClass gets its
                    // turn. The parent is called without resolve, so resolution, if asked for,
                    // happens only in this loader.
                    clazz = parentClassLoader.loadClass(name); // may find it
                } catch (ClassNotFoundException e) {
                }
                if (clazz == null) {
                    clazz = findClass(name);
                    if (clazz == null) {
                        throw new ClassNotFoundException(name);
                    }
                }
            }
        }
        if (resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }

    @Inaccessible
    private Class<?> loadClassJava7Plus(String name, boolean resolve)
            throws ClassNotFoundException {
        if (name == null) {
            throw new NullPointerException();
        }

        Class<?> clazz;

        // First, check if the class has already been loaded
        clazz = findLoadedClass(name);

        if (clazz != null) {
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }

        // java.* classes requested through the system loader or its parent
        // are taken from the bootstrap loader when already loaded there
        if (systemClassLoader != null && (
                this == systemClassLoader
                || this == systemClassLoader.parentClassLoader)
                && name.startsWith("java.")) {
            // Only classes the bootstrap loader has already loaded are taken here. A java.* class
            // not yet loaded there goes through the normal parent delegation below.
            clazz = bootstrapClassLoader.findLoadedClass(name);
            if (clazz != null) {
                if (resolve) {
                    resolveClass(clazz);
                }
                return clazz;
            }
        }

        // This is a double check: a thread that waited on the per-class lock looks the class up
        // again, so a class another thread defined meanwhile is returned instead of defined twice.
        // The backend decides which lock object is used.
        synchronized (getClassLoadingLock(name)) {
            clazz = findLoadedClass(name);
            if (clazz == null) {
                if (parentClassLoader == bootstrapClassLoader && name.indexOf("/") != -1) {
                    throw new ClassNotFoundException(name);
                } else {
                    try {
                        clazz = parentClassLoader.loadClass(name); // may find it
                    } catch (ClassNotFoundException e) {
                    }
                    if (clazz == null) {
                        clazz = findClass(name);
                        if (clazz == null) {
                            throw new ClassNotFoundException(name);
                        }
                    }
                }
            }
            if (resolve) {
                resolveClass(clazz);
            }
        }

        return clazz;
    }

    /** resolves the class through the backend */
    protected final void resolveClass(Class<?> clazz) {
        // A null class is rejected with NullPointerException before the backend is asked.
        if (clazz == null) {
            throw new NullPointerException();
        }

        attachedBackend.resolveGuestClass(clazz);
    }

    protected final void setSigners(Class<?> clazz, Object[] signers) {
        ClassData cd = ReflectHandle.getClassData(clazz);
        // Classes without ClassData, and array or primitive classes, are left unchanged.
        if (cd != null) {
            setSigners0(cd, clazz, signers);
        }
    }

    @Inaccessible
    private static void setSigners0(ClassData cd, Class<?> clazz, Object[] signers) {
        if (allowSetSigners(clazz)) {
            cd.setSigners(signers);
        }
    }

    /**
     * Checks if it is allowed to set signers to the given class or not.
     */
    @Inaccessible
    private static boolean allowSetSigners(Class clazz) {
        return !(clazz.isPrimitive() || clazz.isArray());
    }

    /** Determine if the given loader is this class loader or one of its
     * ancestors, not counting the bootstrap loader.
     */
    @Inaccessible
    public final boolean isSameOrAncestor(ClassLoader loader) {
        ClassLoader vbcl = bootstrapClassLoader;
        // The walk stops at the bootstrap loader, so passing the bootstrap loader or null always
        // gives false.
        for (ClassLoader acl = this; acl != null && acl != vbcl; acl = acl.parentClassLoader) {
            if (acl == loader) {
                return true;
            }
        }
        return false;
    }

    /* Return true if two sets of certificates are equivalent.  Two certificate
     * sets are equivalent if they have the same number of elements and each
     * member of the first set is an element of the second set.  Neither set may
     * be null.
     */
    @Inaccessible
    private boolean compareAsSet(Certificate[] certs1, Certificate[] certs2) {
        if (certs1.length != certs2.length) {
            return false;
        }
        if (certs1.length == 0) {
            return true;
        }
        boolean[] hasEqual = new boolean[certs1.length];
        for (int i = 0; i < certs1.length; i++) {
            boolean isMatch = false;
            for (int j = 0; j < certs2.length; j++) {
                // hasEqual is indexed by the position in certs2, and the earlier length check
                // makes it the right size. A member of certs2 can match only once, so {A,A}
                // against {A,B} is false: the second A cannot reuse certs2[0], and B does not
                // equal A.
                if (!hasEqual[j] && certs1[i].equals(certs2[j])) {
                    isMatch = true;
                    hasEqual[j] = true;
                    break;
                }
            }
            if (!isMatch) {
                return false;
            }
        }
        return true;
    }

    @Inaccessible
    private void fillPackages(ArrayList<Package> packages) {
        if (parentClassLoader != null) {
            parentClassLoader.fillPackages(packages);
        }
        if (definedPackages != null) {
            synchronized (definedPackages) {
                // Ancestor packages come first, then this loader's. No duplicate names are
                // removed.
                packages.addAll(definedPackages.values());
            }
        }
    }

    @Inaccessible
    private void checkCertificates(String packageName,
            CodeSource codeSource, boolean allowProhibited) {
        Certificate[] classCerts =
                codeSource != null ? codeSource.getCertificates() : EMPTY_CERTIFICATES;
        classCerts = classCerts != null ? classCerts : EMPTY_CERTIFICATES;

        Hashtable packageCertificates = this.packageCertificates;
        Certificate[] definedCerts;
        synchronized (packageCertificates) {
            definedCerts = (Certificate[]) packageCertificates.get(packageName);

            if (definedCerts == null) {
                packageCertificates.put(packageName, classCerts);
            }
        }

        // The first class defined in a package fixes that package's signer set, and later classes
        // must carry an equal set. A null code source or null certificates count as the empty set,
        // so an unsigned class followed by a signed one in the same package is refused. With
        // allowProhibited the mismatch is accepted, but the first recorded set is kept.
        if (definedCerts != null && 
                !compareAsSet(definedCerts, classCerts) && !allowProhibited) {
            throw new SecurityException("It is prohibited to define a class which has "
                    + "different set of signers than other classes in this package");
        }
    }

    @Inaccessible
    public static void addEndorsedDirs(String path, String userDir) {
        bootstrapClassLoader.__bootstrap_backend.addEndorsedDirs(path, userDir);
    }

    @Inaccessible
    public ClassLoaderBackend getAttachedBackend() {
        return attachedBackend;
    }

    /**
     * Gets the class loading lock for the given class, as provided by
     * the backend.
     *
     * @param className name of the class to be defined
     * @return class loading lock
     */
    protected Object getClassLoadingLock(String className) {
        return attachedBackend.getClassLoadingLockForGuest(
                className, this);
    }

    /**
     * Register current class loader subclass as parallel capable.
     *
     * @return true if registered successfully, false - otherwise
     */
    @SuppressWarnings("unchecked")
    protected static boolean registerAsParallelCapable() {
        Class<? extends ClassLoader> callerClass;
        if (BootInfo.getJRE().isJava8Plus()) {
            // From Java 8 the no-argument getCallerClass is used, and earlier the frame-depth
            // form. asSubclass throws ClassCastException when the caller is not a ClassLoader
            // subclass.
            callerClass = GET_CALLER_CLASS_NO_ARG.invokeStatic().asSubclass(ClassLoader.class);
        } else {
            callerClass = Reflection.getCallerClass(2).asSubclass(ClassLoader.class);
        }

        // This is true only for direct subclasses of ClassLoader.
        boolean classLoaderIsSuperclass = (callerClass.getSuperclass() == ClassLoader.class);

        return bootstrapClassLoader.attachedBackend.registerAsParallelCapableForGuest(
                callerClass, classLoaderIsSuperclass);
    }

    /**
     * The guest bootstrap class loader, backed by the host bootstrap
     * class loader.
     */
    @Inaccessible public static final class BootstrapClassLoader extends ClassLoader {

        /** the host bootstrap class loader backend */
        @Inaccessible
        private final valvirel.host.BootstrapClassLoader __bootstrap_backend;

        /** sets the static field 'bootstrapClassLoader' and attaches the
         * backend to this loader's proxy.
         */
        @Inaccessible BootstrapClassLoader(
                valvirel.host.BootstrapClassLoader vbcl) {
            // The order matters: super(vbcl) first rejects a second bootstrap loader, then the
            // static field is set, and only then is the proxy attached to the backend.
            super(vbcl);
            __bootstrap_backend = vbcl;
            bootstrapClassLoader = this;

            vbcl.attachToPrime(proxyHelper);
        }

        @Override
        @Inaccessible
        protected final Class loadClass(
                String name, boolean resolve)
                throws ClassNotFoundException {
            if (name == null) {
                throw new NullPointerException();
            }

            // These two names use the backend's loadGuestClassUnsafe instead of loadGuestClass.
            if (name.equals("valvirel.handle.awt.GraphicsEnvironmentHandle")
                    || name.startsWith("valvirel.handle.awt.GuestToolkit")) {
                return __bootstrap_backend.loadGuestClassUnsafe(name, true);
            }

            // The resolve argument is ignored, and the backend is always asked to resolve.
            return __bootstrap_backend.loadGuestClass(name, true);
        }

        @Inaccessible
        private final void initPrimordialClasses(Class[] list) {
            ProtectionDomain domain = super.defaultDomain;
            for (int i = 0; i < list.length; i++) {
                Class clazz = list[i];
                if (clazz != null) {
                    initBootstrapClass(clazz, null);
                }
            }
        }

        /**
         * Completes system initialization, initializes the Lunicore helpers,
         * sets the all-permission default domain and registers the
         * primordial classes returned by the backend.
         */
        @Inaccessible private final void SET_GLOBAL_LIVE() {
            if (BootInfo.getJRE().isJava7Plus()) {
                InitHelper.completeRIClassInit();
            } else {
                systemInitPropertiesAndGoLive();
            }

            try {
                // The version helpers run in ascending order, and each later one only when the JRE
                // is at least that version. The general LunicoreHelper.init runs after all of
                // them.
                if (BootInfo.getJRE().isJava6Plus()) {
                    MethodAccess initLunicoreJava6Plus = new MethodAccess(
                            BuiltInSelfTest.CLASSLOADING,
                            ProGuardNames.valvirel_handle_lunicore_LunicoreHelperJava6Plus.replace('.', '/') + ".init()V"
                            );

                    initLunicoreJava6Plus.invokeStatic();
                    if (BootInfo.getJRE().isJava7Plus()) {
                        MethodAccess initLunicoreJava7Plus = new MethodAccess(
                                BuiltInSelfTest.CLASSLOADING,
                                ProGuardNames.valvirel_handle_lunicore_LunicoreHelperJava7Plus.replace('.', '/') + ".init()V"
                                );

                        initLunicoreJava7Plus.invokeStatic();

                        if (BootInfo.getJRE().isJava8Plus()) {
                            MethodAccess initLunicoreJava8Plus = new MethodAccess(
                                    BuiltInSelfTest.CLASSLOADING,
                                    ProGuardNames.valvirel_handle_lunicore_LunicoreHelperJava8Plus.replace('.', '/') + ".init()V"
                                    );

                            initLunicoreJava8Plus.invokeStatic();
                        }
                    }
                }

                LunicoreHelper.init();

                // These two nested map classes are forced to initialize during go live.
                new ObjectAccess("java/util/HashMap$TreeNode").ensureClassInitialized();
                new ObjectAccess("java/util/LinkedHashMap$Entry").ensureClassInitialized();

                PermissionCollection pc = new Permissions();
                pc.add(new AllPermission());
                ProtectionDomain domain = new ProtectionDomain(null, pc);

                // The all-permission domain must be in place before goLive, because
                // initPrimordialClasses reaches initBootstrapClass, which reads
                // super.defaultDomain for every primordial class. Before this point the bootstrap
                // loader's default domain is the lazily built one from getDefaultDomain.
                super.defaultDomain = domain;

                valvirel.host.BootstrapClassLoader bootstrapBackend =
                        (valvirel.host.BootstrapClassLoader) getAttachedBackend();
                Class[] primordialLoadList = bootstrapBackend.goLive();
                initPrimordialClasses(primordialLoadList);
                ReflectHandle.goLive();
            } catch (Throwable t) {
                // Any failure during go live ends as InternalError, after the self-test hook sees
                // the original throwable.
                BuiltInSelfTest.CLASSLOADING.failIfEnabled(t);
                throw new InternalError("Go live error");
            }
        }

        /**
         * Checks if guest class / resource comes from the built-in bootstrap
         * image.
         *
         * @param clazz class to check
         * @return true is the class comes from the built-in bootstrap image
         */
        @Inaccessible
        boolean isObnonexClassOrResource(Class clazz) {
            String name = clazz.getName();
            // NOTE: BootstrapClassLoader can't load array classes, so arrays
            // need no handling here.

            String file = name.replace('.', '/').concat(".class");
            // A class counts as built-in when the host names it so, or when no .class resource
            // exists for it. For example, a.b.C is looked up as a/b/C.class.
            return valvirel.host.BootstrapClassLoader.isObnonexClass(name)
                    || attachedBackend.findResourceForGuest(file) == null;
        }

        @Override
        @Inaccessible
        public URL findResource(String name) {
            return super.findResourceFromHost(name);
        }

        @Override
        @Inaccessible
        public Enumeration<URL> findResources(String name) throws IOException {
            return super.findResourcesFromHost(name);
        }

        /**
         * Binds the Class object to existing or newly created Package.
         */
        @Inaccessible
        private final synchronized void initBootstrapClass(Class clazz, String codeSource) {
            // define the class's package from host info when missing
            if (!isObnonexClassOrResource(clazz)) {
                String name = ClassHandle.getName(clazz);
                int dotIndex = name.lastIndexOf('.');
                // dotIndex > 0 skips classes in the default package, so no package is looked up
                // for them.
                if (dotIndex > 0) {
                    name = name.substring(0, dotIndex);
                    if (super.getPackage0(name) == null) {
                        definePackageFromHostInfo(name);
                    }
                }
            }

            ProtectionDomain domain = super.defaultDomain;

            // allowProhibited is true, so bootstrap classes skip the prohibited-package check and
            // the signer mismatch check.
            domain = preDefineClass(clazz.getName(), domain, true);
            ClassData cd = postDefineClass(clazz, domain);
            if (cd == null) {
                VMLog.__assert(false, "class metadata was not made");// sanity chk.
                throw new InternalError("Guest class initialization error");
            }
        }

        /**
         * Gets Package information for the given package from the host
         * and defines it into the current ClassLoader
         * @param packName
         */
        private final void definePackageFromHostInfo(String packName) {
            String[] hostInfo = __bootstrap_backend.
                    getNonGuestPackageInfo(packName);

            // sanity
            if (hostInfo == null) {
                // Without host info no package is defined for this name.
                return;
            }

            // hostInfo entries 0 to 5 map in order to spec title, spec version, spec vendor, impl
            // title, impl version and impl vendor, and entry 6 to sealBase.
            String sealBase = hostInfo[6];
            URL url = null;
            try {
                if (sealBase != null) {
                    url = new URL(sealBase);
                }
            } catch (MalformedURLException e) {
                VMLog.error(LogCategory.CLASS_LOADER_SUPPORT,
                        "Unable to make a guest java.lang.Package with host url=" + sealBase, e);
            }
            super.createOrGetPackage(packName,
                    hostInfo[0], hostInfo[1], hostInfo[2],
                    hostInfo[3], hostInfo[4], hostInfo[5],
                    url);
        }
    }

    private Class loadClassInternal(String name) throws ClassNotFoundException {
        // Loaders not registered as parallel capable are locked on the loader object, as in Java
        // 6.
        if (!attachedBackend.isRegisteredAsParallelCapableForGuest(getClass())) {
            // Add hack with lock on class loader object to be compatibel with Java 6.
            synchronized (this) {
                return loadClass(name);
            }
        } else {
            return loadClass(name);
        }
    }

    static ClassLoader getClassLoader(Class caller) {
        if (caller == null) {
            return null;
        }

        return ClassHandle.getClassLoaderSafe(caller);
    }

    boolean isAncestor(ClassLoader cl) {
        // The walk uses getParent0, so the bootstrap loader appears as null and ends the loop. A
        // null argument therefore always gives true.
        ClassLoader acl = this;
        do {
            acl = acl.getParent0();
            if (cl == acl) {
                return true;
            }
        } while (acl != null);
        return false;
    }

    /* Returns the invoker's class loader, or null if none.
     * @return the invoker's ClassLoader
     */
    static ClassLoader getCallerClassLoader() {
        // This takes the frame three levels up. A null caller gives a null loader.
        Class caller = Reflection.getCallerClass(3);
        // This can be null if the VM is requesting it
        if (caller == null) {
            return null;
        }
        return ClassHandle.getClassLoaderSafe(caller);
    }

    private static void systemInitPropertiesAndGoLive() {
        SystemHooks.initProperties(new Properties());
        SystemHooks.goLive();
    }

    /*****************************************************************
     *
     * Utility inner-class to allow access to hidden java.lang.reflect
     * fields and classes
     *
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static Object newAnnotationInvocationHandler(
                Class annoType, LinkedHashMap memberValues) {
            return new AnnotationInvocationHandler(annoType, memberValues);
        }
    }
    private static final Certificate[] EMPTY_CERTIFICATES = new Certificate[0];
    private static final Enumeration[] EMPTY_ENUMERATION = new Enumeration[0];
    @Inaccessible
    public static ClassLoader systemClassLoader;
    @Inaccessible
    public static BootstrapClassLoader bootstrapClassLoader;
    private ProtectionDomain defaultDomain;

    @Inaccessible
    public ClassLoaderBackend attachedBackend;

    @Inaccessible
    final ProxyHelper proxyHelper;

    // Initialize field access
    static {
        // This runs only when IS_SAP is set, and while ClassLoader itself is being initialized.
        if (IS_SAP) {
            // registers the class loader access implementation with the SAP JVM
            MethodAccess setJavaLangClassLoaderAccessMethod =
                    new MethodAccess("com/sap/jvm/impl/monitor/vm/ClassLoaderInfoAccess."
                    + "setJavaLangClassLoaderAccess(Lcom/sap/jvm/impl/monitor/vm/JavaLangClassLoaderAccess;)V");
            ConstructorAccess javaLangClassLoaderAccessImplConstructor =
                    new ConstructorAccess("java/lang/ClassLoader$JavaLangClassLoaderAccessImpl.<init>()V");
            setJavaLangClassLoaderAccessMethod.invoke(null,
                    javaLangClassLoaderAccessImplConstructor.newInstance());
        }
    }
}
