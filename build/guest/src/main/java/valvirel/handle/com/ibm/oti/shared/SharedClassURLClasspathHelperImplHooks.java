/*
 * Routes the URL-classpath shared class helper's constructor and methods to a
 * SharedClassURLClasspathHelperImplBackend kept in the Tag's reference field. The constructor hook
 * creates the backend and must run first, since every later hook fetches it through getBackend.
 * URL values are turned into strings before they reach the backend: whole classpaths go through
 * getStringsFromUrlPaths, and single entries go through toString. The static init hook has an
 * empty body.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassURLClasspathHelperImplBackend;

@Inaccessible
public class SharedClassURLClasspathHelperImplHooks {

    /**
     * This methods retrieves a SharedClassURLClasspathHelperImplBackend instance for the given
     * SharedClassURLClasspathHelperImpl instance.
     *
     * See valvirel.host.com.ibm.oti.shared.SharedClassURLClasspathHelperImplBackend.
     */
    private static SharedClassURLClasspathHelperImplBackend getBackend (Tag helper) {
        // Yields null if the constructor hook has not run for this Tag; the calling hook then
        // throws NullPointerException.
        return (SharedClassURLClasspathHelperImplBackend) helper.reference;
    }

    // SharedClassURLClasspathHelperImpl
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.<init>(Ljava/lang/ClassLoader;[Ljava/net/URL;IZZ)V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassURLClasspathHelperImpl_init (Tag helper,
                                                               Object helper1,
                                                               java.lang.ClassLoader loader,
                                                               java.net.URL[] classpath,
                                                               int cacheLevel,
                                                               boolean findSupported,
                                                               boolean storeSupported)
    {
        // A null loader is passed on as a null loader backend rather than being rejected.
        ClassLoaderBackend loaderBackend = null;
        if (loader != null) {
            loaderBackend = loader.getAttachedBackend();
        }

        // The classpath is converted before the backend is built, so the backend keeps strings in
        // the URLs' order; a null classpath becomes an empty array.
        helper.reference = new SharedClassURLClasspathHelperImplBackend (loaderBackend,
                                                                         getStringsFromUrlPaths(classpath),
                                                                         cacheLevel,
                                                                         findSupported,
                                                                         storeSupported);

    }

    /**
     * This hook takes the receiver Class rather than an instance and has an empty body, so nothing
     * is set up on the backend here.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.init()V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void init (Tag helper,
                             Class SharedClassURLClasspathHelperImpl) {
        // Currently considered irrelevant.
    }

    /**
     * The partition and path strings are forwarded unchanged; the byte array returned is whatever
     * the backend finds.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/oti/shared/SharedClassURLClasspathHelper$IndexHolder;)[B",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass (Tag helper,
                                          Object helper1,
                                          String partition,
                                          String path,
                                          Object indexHolder)
    {
        /*
         * Note: indexHolder parameter is ignored; null is passed to the backend instead.
         *
         * See valvirel.host.com.ibm.oti.shared.SharedClassURLClasspathHelperImplBackend.
         */
        return getBackend(helper).findSharedClass(partition, path, null);
    }

    /**
     * The classpath index is forwarded as given, so it must match positions in the string array
     * the backend was built with or later set with setClasspath.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;I)Z",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass (Tag helper,
                                            Object helper1,
                                            String partition,
                                            java.lang.Class clazz,
                                            int foundAtIndex)
    {
        return getBackend(helper).storeSharedClass(partition, clazz, foundAtIndex);
    }

    /**
     * Unlike the array conversion, a single null URL is tolerated: it reaches the backend as a
     * null string.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.addClasspathEntry(Ljava/net/URL;)V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void addClasspathEntry (Tag helper,
                                          Object helper1,
                                          java.net.URL cpe)
    {
        String cpeString = null;
        if (cpe != null) {
            cpeString = cpe.toString();
        }
        getBackend(helper).addClasspathEntry(cpeString);
    }

    /**
     * Carries no arguments; whatever confirmation means is handled entirely by the backend.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.confirmAllEntries()V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void confirmAllEntries (Tag helper,
                                          Object helper1)
    {
        getBackend(helper).confirmAllEntries();
    }

    /**
     * Any exception from the backend propagates to the caller through the declared throws
     * Exception.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.setClasspath([Ljava/net/URL;)V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void setClasspath (Tag helper,
                                     Object helper1,
                                     java.net.URL[] newClasspath) throws Exception
    {
        /*
         * Note: the isReadOnly value in SharedClassHelper is not checked here.
         */
        getBackend(helper).setClasspath(getStringsFromUrlPaths(newClasspath));
    }

    /**
     * The result always has the input's length; for example, an array of two URLs gives two
     * strings in the same order, and a null array gives a zero-length array.
     */
    private static String[] getStringsFromUrlPaths(java.net.URL[] urlArray) {
        /*
         * A null array is passed on as an empty array.
         */
        String[] cacheEntries = new String[0];
        if (urlArray != null) {
            int pathCount = urlArray.length;
            cacheEntries = new String[pathCount];
            int arrayIndex = 0;

            // A null element inside a non-null array throws NullPointerException at toString.
            for (java.net.URL entry : urlArray) {
                cacheEntries[arrayIndex++] = entry.toString();
            }
        }
        return cacheEntries;
    }

}
