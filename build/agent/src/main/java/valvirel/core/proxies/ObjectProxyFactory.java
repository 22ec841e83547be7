/*
 * Creates implementation objects for ObjectProxy. For each class loader, supertype and interface
 * list, it generates a class once, defines it, and records the offset of the field that refers
 * back to the proxy. After that it allocates instances and writes the proxy into that field.
 * Lookups go through three levels: the most recent ProxyImpl in lastImpl, a name-keyed cache used
 * by the string-based entry points, and a class-keyed cache checked before generating. Both caches
 * hold chains linked through ProxyImpl.next. Classes are defined through a ClassLoaderReference
 * when the environment is virtualized, and in a fresh child loader otherwise.
 */
package valvirel.core.proxies;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.utils.TypeAccess;
import valvirel.core.utils.UnsafeUtils;

final class ObjectProxyFactory {

    /**
     * Keyed by supertype Class; each value heads a chain of entries for that supertype that differ
     * by loader or interfaces. Created lazily in injectProxy.
     */
    private static ConcurrentHashMap<Class, ProxyImpl> PREV_PROXIES_BY_CLASS;
    /**
     * Keyed by the encoded supertype name exactly as passed in, slashes or dots; filled only by
     * addProxyByLookup.
     */
    private static ConcurrentHashMap<String, ProxyImpl> PREV_PROXIES_BY_NAME;
    /**
     * Most recently used entry; every newProxy checks it first, so repeated requests for the same
     * type skip the map lookups.
     */
    private static ProxyImpl lastImpl;

    /**
     * One generated class: the loader and types it was built for, the generated class itself, and
     * the field offset where the proxy reference is written.
     */
    static final class ProxyImpl {

        final ClassLoader loader;
        final Class superType;
        final Class[] superInterfaces;
        final Class implType;
        final long proxyFieldOffset;
        ProxyImpl next;

        ProxyImpl(ClassLoader namespace, Class superClass, 
                Class[] interfaces, Class implClass, long fieldOffset) 
        {
            this.loader = namespace;
            this.superType = superClass;
            this.superInterfaces = interfaces;
            this.implType = implClass;
            this.proxyFieldOffset = fieldOffset;
        }

        /**
         * Resolves only the supertype, the generated class and the listed interfaces, by exact
         * name, and returns null for anything else so the caller can delegate.
         */
        Class loadClass(String name) {
            if (name.equals(this.superType.getName())) {
                return this.superType;
            }
            if (name.equals(this.implType.getName())) {
                return this.implType;
            }
            if (superInterfaces != null) {
                for (Class iface : superInterfaces) {
                    if (name.equals(iface.getName())) {
                        return iface;
                    }
                }
            }
            return null;
        }

        /**
         * Loaders and classes are compared by identity, so the same type loaded by another loader
         * does not match.
         */
        boolean equals(ClassLoader namespace, Class parent, Class[] interfaces) {
            return this.loader == namespace
                && this.superType == parent
                && equals(this.superInterfaces, interfaces);
        }

        /**
         * A null stored list matches a requested null or empty one, but a stored empty array does
         * not match a requested null; otherwise each position must match by identity, so order
         * matters.
         */
        private static boolean equals(Class[] hasInterfaces, Class[] needsInterfaces) {
            if (hasInterfaces == null) {
                return (needsInterfaces == null) || (needsInterfaces.length == 0);
            }
            if ((needsInterfaces != null) && (hasInterfaces.length == needsInterfaces.length)) {
                for (int i = 0; i < hasInterfaces.length; i++) {
                    if (hasInterfaces[i] != needsInterfaces[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Same rules as the Class[] variant, with each name checked by equalsFQCN against the
         * stored class name.
         */
        private static boolean equals(Class[] hasInterfaces, String[] needsInterfaces) {
            if (hasInterfaces == null) {
                return (needsInterfaces == null) || (needsInterfaces.length == 0);
            }
            if ((needsInterfaces != null) 
             && (hasInterfaces.length == needsInterfaces.length)) 
            {
                for (int i = 0; i < hasInterfaces.length; i++) {
                    if (!equalsFQCN(hasInterfaces[i].getName(), 
                            needsInterfaces[i]))
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Treats '.' and '/' as interchangeable. Example: "a.b.C" and "a/b/C" differ only at
         * separator positions, so the result is true; "a.b" and "a$b" is false because '$' is not
         * a separator.
         */
        private static boolean equalsFQCN(String fqcn1, String fqcn2) {
            final int length = fqcn1.length();
            if (fqcn2.length() != length) {
                return false;
            }
            for (int i = 0; i < length; i++) {
                char c1 = fqcn1.charAt(i);
                char c2 = fqcn2.charAt(i);                
                // A differing pair is accepted only when both characters are separators; the
                // length check above keeps index i valid in both strings.
                if ((c1 != c2)
                 && ((c1 != '.') && (c1 != '/') ||
                     (c2 != '.') && (c2 != '/')))
                {
                    return false;
                }
            }
            return true;
        }

        boolean equals(ClassLoader namespace, String superName, Class[] faces) {
            return this.loader == namespace
                && equalsFQCN(this.superType.getName(), superName)
                && equals(this.superInterfaces, faces);
        }

        boolean equals(ClassLoader namespace, String superName, String[] faceNames) {
            return this.loader == namespace
                && equalsFQCN(this.superType.getName(), superName)
                && equals(this.superInterfaces, faceNames);
        }
    }
    
    /**
     * Null stays null; otherwise the name goes through NSLRSupport.encodeName, so cache keys and
     * comparisons use the encoded form.
     */
    private static String encodeName(String name) {
        if (name != null) {
            name = NSLRSupport.encodeName(name);
        }
        return name;
    }
    
    /**
     * Rewrites the caller's array in place and returns that same array; an entry is replaced only
     * when encodeName returned a different object.
     */
    private static String[] encodeNames(String[] names) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                String before = names[i];
                String after = encodeName(before);
                if (after != before) {
                    names[i] = after;
                }
            }
        }
        return names;
    }

    /**
     * Class-based path: the namespace is the supertype's own loader, and on a lastImpl miss
     * lookupProxy checks the class cache and generates the class if needed.
     */
    static Object newProxy(ObjectProxy proxy, Class superType, Class[] interfaces) {
        ProxyImpl impl = lastImpl;
        final ClassLoader loader = superType.getClassLoader();
        if ((impl == null) || !impl.equals(loader, superType, interfaces)) {
            impl = lookupProxy(proxy, loader, superType, interfaces);
        }
        return newProxyInstance(proxy, impl);
    }

    static Object newProxy(ObjectProxy proxy, Object namespace, 
            String superType, Class[] interfaces) 
    {
        superType = encodeName(superType);        
        final ClassLoader loader = TypeAccess.getClassLoaderForNamespace(namespace);
        ProxyImpl impl = lastImpl;
        // Compares the supertype by name against lastImpl, so a hit needs no class loading.
        if ((impl != null) && impl.equals(loader, superType, interfaces)) {
            return newProxyInstance(proxy, impl);
        }
        if (PREV_PROXIES_BY_NAME != null) {
            // Walks this name's chain; a match also becomes lastImpl.
            for (impl = PREV_PROXIES_BY_NAME.get(superType); impl != null; impl = impl.next) {
                if (impl.equals(loader, superType, interfaces)) {
                    lastImpl = impl;
                    return ObjectProxyFactory.newProxyInstance(proxy, impl);
                }
            }
        }
        // Miss in both name levels: load the supertype and fall back to the class-based lookup.
        return newProxyByLookup(proxy, loader, superType, interfaces);
    }

    private static Object newProxyByLookup(ObjectProxy proxy, ClassLoader loader, 
            String superType, Class[] interfaces) 
    {
        try {
            // Passing false loads the class without running its static initializers; slashes are
            // turned into dots for forName.
            Class superClass = Class.forName(superType.replace('/', '.'), false, loader);
            ProxyImpl impl = lookupProxy(proxy, loader, superClass, interfaces);
            // Registering under the name lets the next request for this name and loader skip
            // Class.forName.
            addProxyByLookup(superType, impl);
            return newProxyInstance(proxy, impl);
        }
        catch (ClassNotFoundException missing) {
            // A missing class is reported to the REFLECTION self-test and always reaches the
            // caller as UnsupportedOperationException.
            BuiltInSelfTest.REFLECTION.failIfEnabled(missing);
            throw new UnsupportedOperationException(
                "Unable to load object proxy for " + superType);
        }
    }
    
    /**
     * Synchronized so that map creation and the put-then-link step cannot interleave. An impl not
     * yet in the chain becomes the chain head, with the previous head linked behind it.
     */
    private static synchronized void addProxyByLookup(String superName, ProxyImpl impl) {
        if (PREV_PROXIES_BY_NAME == null) {
            PREV_PROXIES_BY_NAME = new ConcurrentHashMap<String, ProxyImpl>();
        }
        // If impl is already reachable in this chain, the method returns without changes;
        // re-putting the head would set its next to itself and loop the chain.
        for (ProxyImpl known = PREV_PROXIES_BY_NAME.get(superName); known != null; known = known.next) {
            if (known == impl) {
                return;
            }
        }
        ProxyImpl prevImpl = PREV_PROXIES_BY_NAME.put(superName, impl);
        if (prevImpl != null) {
            impl.next = prevImpl;
        }
    }

    static Object newProxy(ObjectProxy proxy, Object namespace, 
            String superType, String[] superFaces) 
    {
        superType = encodeName(superType);
        superFaces = encodeNames(superFaces);
        final ClassLoader loader = TypeAccess.getClassLoaderForNamespace(namespace);

        // Fast path for the previous proxy
        ProxyImpl impl = lastImpl;
        // Name-based equality on both the supertype and the interface names, so a hit loads no
        // classes.
        if ((impl != null) && impl.equals(loader, superType, superFaces)) {
            return newProxyInstance(proxy, impl);
        }
        if (PREV_PROXIES_BY_NAME != null) {
            for (impl = PREV_PROXIES_BY_NAME.get(superType); impl != null; impl = impl.next) {
                if (impl.equals(loader, superType, superFaces)) {
                    lastImpl = impl;
                    return newProxyInstance(proxy, impl);
                }
            }
        }
        return newProxyByLookup(proxy, loader, superType, superFaces);
    }

    private static Object newProxyByLookup(ObjectProxy proxy, ClassLoader loader, 
            String superType, String[] superFaces) 
    {
        try {
            Class superClass = Class.forName(superType.replace('/', '.'), false, loader);
            // Null superFaces stays a null interface array, which the equality checks treat like
            // an empty list.
            Class[] interfaces = null;
            if (superFaces != null) {
                interfaces = new Class[superFaces.length];
                for (int i = 0; i < superFaces.length; i++) {
                    // Each interface is loaded through the same loader in order, so the array
                    // lines up index by index with superFaces; a missing one lands in the catch
                    // below.
                    interfaces[i] = Class.forName(superFaces[i].replace('/', '.'), false, loader);
                }
            }
            ProxyImpl impl = lookupProxy(proxy, loader, superClass, interfaces);
            addProxyByLookup(superType, impl);
            return newProxyInstance(proxy, impl);
        }
        catch (ClassNotFoundException missing) {
            BuiltInSelfTest.REFLECTION.failIfEnabled(missing);
            throw new UnsupportedOperationException(
                "Unable to load object proxy for " + superType);
        }
    }

    /**
     * Allocates the generated class through UnsafeUtils and writes the proxy into its
     * back-reference field by offset before returning the instance.
     */
    private static Object newProxyInstance(ObjectProxy proxy, ProxyImpl impl) {
        Object instance = UnsafeUtils.allocateInstance(impl.implType);
        UnsafeUtils.putObject(instance, impl.proxyFieldOffset, proxy);
        return instance;
    }    

    private static ProxyImpl lookupProxy(ObjectProxy proxy, ClassLoader loader, 
            Class superType, Class[] interfaces) 
    {
        // The cache is probed without the lock first; only a miss pays for the synchronized
        // makeProxy.
        ProxyImpl impl = getProxyImpl(loader, superType, interfaces);
        if (impl == null) {
            impl = makeProxy(proxy, loader, superType, interfaces);
        }        
        // Whether found or generated, the result becomes lastImpl for the next fast-path check.
        lastImpl = impl;
        return impl;
    }

    private static ProxyImpl getProxyImpl(ClassLoader loader, Class superType, Class[] interfaces) {
        if (PREV_PROXIES_BY_CLASS != null) {
            for (ProxyImpl impl = PREV_PROXIES_BY_CLASS.get(superType); impl != null; impl = impl.next) {
                if (impl.equals(loader, superType, interfaces)) {
                    return impl;
                }
            }
        }
        return null;        
    }
    
    private static synchronized ProxyImpl makeProxy(ObjectProxy proxy, 
            ClassLoader loader, Class superType, Class[] interfaces) 
    {
        // Re-checks under the lock, because another thread may have generated the same proxy
        // between the unsynchronized probe and this point; without it a second class would be
        // defined.
        ProxyImpl impl = getProxyImpl(loader, superType, interfaces);
        if (impl == null) {
            try {
                ObjectProxyGenerator generator = new ObjectProxyGenerator(loader, superType, interfaces, proxy);
                impl = injectProxy(loader, superType, interfaces, proxy, generator);
            }
            catch (Throwable failed) {
                // Any Throwable from generation or definition, Errors included, is reported and
                // rethrown as UnsupportedOperationException naming the supertype.
                BuiltInSelfTest.REFLECTION.failIfEnabled(failed);
                throw new UnsupportedOperationException(
                    "Object proxy generator failed for type '" + superType.getName() + "'");
            }
        }
        return impl;
    }

    private static synchronized ProxyImpl injectProxy(ClassLoader loader, 
            Class superType, Class[] interfaces, ObjectProxy proxy, 
            ObjectProxyGenerator generator) 
    throws Exception {
        String name = generator.getProxyName();
        byte[] code = generator.getProxyCode();
        ProxyImpl proxyImpl;
        if (Environment.getEnvironment().isVirtualized()) {
            proxyImpl = defineProxyForUpgrade(loader, name, code, 
                superType, interfaces, generator.getProxyField());
        }
        else {
            // define the proxy in a child loader that delegates to the given class loader
            LoaderForSecureAndPatch proxyLoader = new LoaderForSecureAndPatch(loader, proxy);
            // Each proxy gets its own child loader, which keeps the resulting ProxyImpl so later
            // resolution from the generated class finds the supertype, the interfaces and the
            // class itself.
            proxyImpl = proxyLoader.defineProxyForSecureAndPatch( name, code, 
                    superType, interfaces, generator.getProxyField());
        }
        // The class cache is created lazily. put makes the new entry the chain head, and the
        // previous head is linked behind it.
        if (PREV_PROXIES_BY_CLASS == null) {
            PREV_PROXIES_BY_CLASS = new ConcurrentHashMap<Class, ProxyImpl>();
        }
        ProxyImpl prevImpl = PREV_PROXIES_BY_CLASS.put(superType, proxyImpl);
        if (prevImpl != null) {
            proxyImpl.next = prevImpl;
        }
        return proxyImpl;
    }
    
    private static ProxyImpl defineProxyForUpgrade(ClassLoader loader, 
            String name, byte[] code, Class superClass, Class[] interfaces, 
            String proxyFieldName) 
    throws Exception {
        // virtualized -> bypass defineClass and define through the class loader reference
        String dotName = name.replace('/', '.');
        // The ProxyImpl records the loader passed in, so later cache matches compare against that
        // loader.
        ClassLoaderReference classLoaderRef = ClassLoaderSupport.asClassLoaderReference(loader);
        Class proxyClass = classLoaderRef.defineProcessedGuestClass(dotName, code, 0, code.length, null);
        Field proxyField = proxyClass.getDeclaredField(proxyFieldName);
        return new ProxyImpl(loader, superClass, interfaces, 
            proxyClass, UnsafeUtils.objectFieldOffset(proxyField));
    }

    /**
     * Child loader used for one generated class. loadClass answers ObjectProxy, ObjectProxyImpl
     * and the concrete proxy class with the agent's own Class objects, then types from the
     * recorded ProxyImpl, and only then delegates to the parent.
     */
    static final class LoaderForSecureAndPatch extends ClassLoader 
            implements ValvirelClassLoader 
    {
        private final ObjectProxy proxy;
        private ProxyImpl proxyImpl;
	
        LoaderForSecureAndPatch(ClassLoader parent, ObjectProxy proxy) {
            super(parent);
            this.proxy = proxy;
        }

        public Class loadClass(String name) throws ClassNotFoundException {
            return loadClass(name, false);
        }

        public Class loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
            // These checks run before parent delegation, so the generated code resolves these
            // names to the exact Class objects the agent uses.
            if (name.equals(ObjectProxy.class.getName())) {
                return ObjectProxy.class;
            }
            if (name.equals(ObjectProxyImpl.class.getName())) {
                return ObjectProxyImpl.class;
            }
            if (name.equals(proxy.getClass().getName())) {
                return proxy.getClass();
            }
            if (proxyImpl != null) {
                Class clazz = proxyImpl.loadClass(name);
                if (clazz != null) {
                    return clazz;
                }
            }            
            return super.loadClass(name, resolve);
        }
        
        ProxyImpl defineProxyForSecureAndPatch( String name, byte[] code, 
                Class superClass, Class[] interfaces, String proxyFieldName) 
        throws Exception {
            // A loader defines at most one proxy; a second call throws.
            if (proxyImpl != null) {
                throw new UnsupportedOperationException();
            }
            String dotName = name.replace('/', '.');
            Class proxyClass = super.defineClass(dotName, code, 0, code.length);
            Field proxyField = proxyClass.getDeclaredField(proxyFieldName);
            // getParent() is the loader passed to the constructor, so cache entries match on the
            // requested loader, not on this child.
            proxyImpl = new ProxyImpl(getParent(), superClass, interfaces, 
                    proxyClass, UnsafeUtils.objectFieldOffset(proxyField));
            return proxyImpl;
        }
    }
}
