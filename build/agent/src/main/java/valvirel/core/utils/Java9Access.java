package valvirel.core.utils;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Java 9+ counterpart: class definition via ClassLoader.defineClass1, and bootstrap URLs from the
 * system module finder, with every java.lang.module call made reflectively.
 */
final public class Java9Access {

    private static final boolean NATIVE_LIBRARY_SUPPORTED;

    static {
        // Attempt to load the native library; fall back to reflection if it is unavailable.
        boolean nativeSupported = false;
        // NATIVE_LIBRARY_SUPPORTED ends up true only if the library loads and enableNativeLibrary
        // returns true. An UnsatisfiedLinkError from either call leaves it false.
        try {
            System.loadLibrary("obnonex");
            nativeSupported = enableNativeLibrary();
        } catch(UnsatisfiedLinkError ignored) {}
        NATIVE_LIBRARY_SUPPORTED = nativeSupported;
    }
    private static native boolean enableNativeLibrary();

    //========================================================================================================
    // DEFINE CLASS

    private static volatile Method ClassLoader_defineClass1;

    public static Class defineClass(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception {
        if(NATIVE_LIBRARY_SUPPORTED) {
            return defineClassNative(loader, name, code, off, len);
        } else {
            return defineClassReflect(loader, name, code, off, len);
        }
    }
    private static Class defineClassReflect(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception {
        if(ClassLoader_defineClass1 == null) initClassLoader();
         // defineClass1 is static, hence the null receiver; the protection domain and source
         // arguments are passed as null.
         return (Class) ClassLoader_defineClass1.invoke(null, loader, name, code, off, len, null, null);
    }
    private synchronized static void initClassLoader() {
        if(ClassLoader_defineClass1 == null) {
            try {
                Method method = ClassLoader.class.getDeclaredMethod("defineClass1", ClassLoader.class, String.class, byte[].class, int.class, int.class, ProtectionDomain.class, String.class);
                // On Java 9+, setAccessible on java.lang members can throw when java.base is not
                // opened to the caller. That ends in the catch below, the same as a missing
                // method.
                method.setAccessible(true);
                ClassLoader_defineClass1 = method;
            } catch(Throwable failed) {
                BuiltInSelfTest.ENVIRONMENT.fail(failed);
            }
        }
    }

    private static Class defineClassNative(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception {
        BuiltInSelfTest.ENVIRONMENT.fail("NOT DONE YET");
        return null;
    }

    //========================================================================================================
    // MODULE ACCESS

    public static final MethodAccess ModuleFinder_ofSystem = new MethodAccess<Object>(
            BuiltInSelfTest.RECOMPILER,
            "java/lang/module/ModuleFinder.ofSystem()Ljava/lang/module/ModuleFinder;"
    );
    public static final MethodAccess<Set> ModuleFinder_findAll = new MethodAccess<Set>(
            BuiltInSelfTest.RECOMPILER,
            "java/lang/module/ModuleFinder.findAll()Ljava/util/Set;"
    );
    public static final MethodAccess ModuleReference_location = new MethodAccess<Object>(
            BuiltInSelfTest.RECOMPILER,
            "java/lang/module/ModuleReference.location()Ljava/util/Optional;"
    );
    public static final MethodAccess Optional_isPresent = new MethodAccess<Object>(
            BuiltInSelfTest.RECOMPILER,
            "java/util/Optional.isPresent()Z"
    );
    public static final MethodAccess Optional_get = new MethodAccess<Object>(
            BuiltInSelfTest.RECOMPILER,
            "java/util/Optional.get()Ljava/lang/Object;"
    );

    public static Set findAllSystemModules() {
        // ofSystem is static, hence the null receiver. The Set holds ModuleReference objects typed
        // as Object, so no java.lang.module type is named here.
        Object /*ModuleFinder*/ modFinder = ModuleFinder_ofSystem.invoke(null);
        Set /*ModuleReference*/ allModRefs = ModuleFinder_findAll.invoke(modFinder);
        return allModRefs;
    }

    /**
     * Returns the URLs obtained from bootstrap module URIs (i.e. the bootstrap classes/resources are associated with these URLs)
     */
    public static URL[] getBootstrapURLs() {
        Set /*ModuleReference*/ allModRefs = findAllSystemModules();
        ArrayList<URL> urls = new ArrayList<URL>(allModRefs.size());
        for(Object/*ModuleReference*/ modRef : allModRefs) {
            Object/*Optional*/ optional = ModuleReference_location.invoke(modRef);
            // A module may have no location, in which case its Optional is empty and it adds no
            // URL. URIs that toURL rejects are also dropped, so the result can hold fewer entries
            // than there are modules.
            if(Optional_isPresent.invokeBoolean(optional)) {
                URI uri = (URI) Optional_get.invoke(optional);
                if(uri != null) {
                    try {
                        urls.add(uri.toURL());
                    } catch (MalformedURLException e) {
                        // Ignore
                    }
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

}
