/*
 * Routes the token-based shared class helper's constructor and methods to a
 * SharedClassTokenHelperImplBackend. The constructor hook builds that backend and stores it in the
 * Tag's reference field; every other hook reads it back through getBackend and forwards its
 * arguments. So the constructor hook must run on a Tag before any other hook uses it, or
 * getBackend yields null and the forwarded call throws NullPointerException.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedClassTokenHelperImplBackend;

@Inaccessible
public class SharedClassTokenHelperImplHooks {

    /**
     * This methods retrieves a SharedClassTokenHelperImplBackend instance for the given
     * SharedClassTokenHelperImpl instance.
     */
    private static SharedClassTokenHelperImplBackend getBackend (Tag helper) {
        // The cast throws ClassCastException if the Tag's reference was set to some other kind of
        // object.
        return (SharedClassTokenHelperImplBackend) helper.reference;
    }

    /**
     * The Tag carries the per-instance backend; the second parameter, the helper object itself, is
     * not used.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void SharedClassTokenHelperImpl (Tag helper,
                                                   Object helper1,
                                                   ClassLoader loader,
                                                   int cacheLevel,
                                                   boolean findSupported,
                                                   boolean storeSupported)
    {
        // A null loader gives a null loader backend, which the backend constructor receives as is.
        ClassLoaderBackend loaderBackend = null;
        if (loader != null) {
            loaderBackend = loader.getAttachedBackend();
        }
        // Storing the backend on the Tag is what links this instance to the lookups and stores
        // made by the hooks below.
        helper.reference = new SharedClassTokenHelperImplBackend (loaderBackend,
                                                                  cacheLevel,
                                                                  findSupported,
                                                                  storeSupported);
    }

    /**
     * Forwards both strings unchanged and returns the backend's byte array as the hook's result.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;)[B",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] findSharedClass (Tag helper,
                               Object helper1,
                               String partition,
                               String path)
    {
        return getBackend(helper).findSharedClass(partition, path);
    }

    /**
     * The boolean result comes straight from the backend.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;)Z",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean storeSharedClass (Tag helper,
                                    Object helper1,
                                    String partition,
                                    Class clazz)
    {
        return getBackend(helper).storeSharedClass(partition, clazz);
    }

    /**
     * The type string is decided by the backend, not by this hook.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassTokenHelperImpl.getHelperType()Ljava/lang/String;",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getHelperType (Tag helper,
                                        Object helper1)
    {
        return getBackend(helper).getHelperType();
    }
}
