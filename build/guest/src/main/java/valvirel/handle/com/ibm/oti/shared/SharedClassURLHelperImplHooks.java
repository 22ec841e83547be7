/*
 * Routes the URL-based shared class helper's constructor and methods to a
 * SharedClassURLHelperImplBackend stored in the Tag's reference field. The constructor hook
 * creates the backend and must run before the other instance hooks, which fetch it through
 * getBackend and forward their arguments. URL arguments are converted with toString before
 * forwarding, and the static init hook has an empty body.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassURLHelperImplBackend;

@Inaccessible
public class SharedClassURLHelperImplHooks {

    /**
     * This methods retrieves a SharedClassURLHelperImplBackend instance for the given
     * SharedClassURLHelperImpl instance.
     *
     * See valvirel.host.com.ibm.oti.shared.SharedClassURLHelperImplBackend.
     */
    private static SharedClassURLHelperImplBackend getBackend (Tag helper) {
        // Yields null for a Tag whose constructor hook has not run, and a later method call on the
        // result then throws NullPointerException.
        return (SharedClassURLHelperImplBackend) helper.reference;
    }

    // SharedClassURLHelperImpl
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassURLHelperImpl (Tag helper,
                                                 Object helper1,
                                                 java.lang.ClassLoader loader,
                                                 int cacheLevel,
                                                 boolean findSupported,
                                                 boolean storeSupported)
    {
        // A null loader leaves loaderBackend null, and that null goes into the new backend.
        ClassLoaderBackend loaderBackend = null;
        if (loader != null) {
            loaderBackend = loader.getAttachedBackend();
        }

        // The flags and cache level are passed in the same order as the hooked constructor
        // receives them.
        helper.reference = new SharedClassURLHelperImplBackend (
                                                                loaderBackend,
                                                                cacheLevel,
                                                                findSupported,
                                                                storeSupported);
    }

    /**
     * Takes the receiver Class and does nothing, so no backend state depends on it.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLHelperImpl.init()V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void init (Tag helper,
                             Class SharedClassURLHelperImpl) {
        // Currently considered irrelevant by default.
    }

    /**
     * The returned flag is decided entirely by the backend.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLHelperImpl.setMinimizeUpdateChecks()Z",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean setMinimizeUpdateChecks (Tag helper,
                                                   Object helper1)
    {
        return getBackend(helper).setMinimizeUpdateChecks();
    }

    /**
     * The URL is converted with toString and nothing checks it first, so a null URL throws
     * NullPointerException here rather than reaching the backend.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLHelperImpl.findSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/String;)[B",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass (Tag helper,
                                          Object helper1,
                                          String partition,
                                          java.net.URL path,
                                          String key)
    {
        // The key string is forwarded unchanged alongside the converted URL.
        return getBackend(helper).findSharedClass(partition, path.toString(), key);
    }

    /**
     * Same URL conversion as findSharedClass, so a lookup made with the same URL uses the same
     * path string as this store.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/Class;)Z",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass (Tag helper,
                                            Object helper1,
                                            String partition,
                                            java.net.URL path,
                                            java.lang.Class clazz)
    {
        return getBackend(helper).storeSharedClass(partition, path.toString(), clazz);
    }

    /**
     * Returns the backend's type string unchanged.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassURLHelperImpl.getHelperType()Ljava/lang/String;",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getHelperType (Tag helper,
                                        Object helper1)
    {
        return getBackend(helper).getHelperType();
    }

}
