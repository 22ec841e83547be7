package valvirel.core.utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;

/**
 * Class definition and bootstrap lookup through pre-module JDK internals: Proxy.defineClass0,
 * sun.reflect.NativeMethodAccessorImpl and the sun.boot.class.path property.
 */
final public class Java8Access {

    private static volatile Method NativeMethodAccessorImpl_invoke0;
    private static volatile Method Proxy_defineClass0;

    static Class defineClass(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception {
        // Non-IBM hosts try UnsafeUtils first, and any Throwable there falls through to
        // Proxy.defineClass0.
        if(!JREInfo.getHostInfo().isIBM()) {
            // Try firstly via internal defineClass that takes no protection domain
            try {
                return UnsafeUtils.defineClass(name, code, off, len, loader, null);
            } catch(Throwable ignore) {}
        }

        // The volatile field plus the re-check inside the synchronized init means the Method is
        // looked up once and is seen fully set by other threads.
        if(Proxy_defineClass0 == null) initProxy();
        Object[] proxyDefineArgs = new Object[] {
                loader, name, code, off, len
        };
        try {
            if(JREInfo.getHostInfo().isIBM()) {
                // On IBM hosts the Proxy method is called through the native accessor's invoke0
                // instead of Method.invoke.
                if(NativeMethodAccessorImpl_invoke0 == null) initNativeMethodAccessorImpl();
                return (Class) NativeMethodAccessorImpl_invoke0.invoke(null, Proxy_defineClass0, null, proxyDefineArgs);
            } else {
                return (Class) Proxy_defineClass0.invoke(null, proxyDefineArgs);
            }
        } catch (InvocationTargetException wrapped) {
            throw ReflectionUtils.deInvoke(wrapped);
        }
    }

    private synchronized static void initNativeMethodAccessorImpl() {
        if (NativeMethodAccessorImpl_invoke0 == null) {
            try {
                Class accessorClass = Class.forName("sun.reflect.NativeMethodAccessorImpl");
                Method method = accessorClass.getDeclaredMethod("invoke0", Method.class, Object.class, Object[].class);
                method.setAccessible(true);
                NativeMethodAccessorImpl_invoke0 = method;
            } catch (Throwable failed) {
                BuiltInSelfTest.ENVIRONMENT.fail(failed);
            }
        }
    }

    private synchronized static void initProxy() {
        if(Proxy_defineClass0 == null) {
            try {
                Method method = Proxy.class.getDeclaredMethod("defineClass0", ClassLoader.class, String.class, byte[].class, int.class, int.class);
                method.setAccessible(true);
                Proxy_defineClass0 = method;
            } catch(Throwable failed) {
                BuiltInSelfTest.ENVIRONMENT.fail(failed);
            }
        }
    }

    /**
     * Returns the URLs obtained from bootstrap class path (i.e. the bootstrap classes/resources are associated with these URLs)
     */
    public static URL[] getBootstrapURLs() {
        // Split on the platform separator, so "a.jar:b.jar" on Unix gives two entries. Entries
        // that fail URL conversion are dropped, so the result can be shorter than the path.
        String[] paths = System.getProperty("sun.boot.class.path").split(File.pathSeparator);
        ArrayList<URL> list = new ArrayList<URL>();
        for (String path : paths) {
            try {
                list.add(new File(path).toURL());
            } catch (MalformedURLException ignore) {
            }
        }
        return list.toArray(new URL[0]);
    }
}
