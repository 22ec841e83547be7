/*
 * Replaces the static shared-cache utility methods. The class initializer hook is empty, and the
 * two remaining hooks call SharedClassUtilitiesBackend directly without any per-instance state.
 * Cache information comes back as structs and is turned into objects through
 * SharedClassCacheInfoHooks.fromStruct before being returned as a list. The destroy call's integer
 * result is passed back unchanged.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.oti.shared.SharedClassCacheInfoStruct;
import valvirel.host.com.ibm.oti.shared.SharedClassUtilitiesBackend;

@Inaccessible
public class SharedClassUtilitiesHooks {

    /**
     * With this body empty, the hooks below reach everything through the backend rather than
     * through static fields of SharedClassUtilities.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassUtilities.<clinit>()V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void clinit (Tag tag, Class receiver) {
        // does nothing;
        /*
         * this prevents the real class initializer from running.
         */
    }


    /**
     * Directory, persistence and verbose flag go to the backend as given; the Class receiver is
     * not used.
     */
    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassUtilities.getSharedCacheInfo(Ljava/lang/String;IZ)Ljava/util/List;",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static List getSharedCacheInfo (Tag tag,
                                           Class thiz,
                                           String dir,
                                           int persistence,
                                           boolean verbose)
    {
        // The for-each loop needs a non-null array; a null result from the backend would throw
        // NullPointerException there.
        SharedClassCacheInfoStruct[] backend = SharedClassUtilitiesBackend.findSharedClass(dir, persistence, verbose);
        ArrayList info = new ArrayList();
        // Keeps the backend's order, one converted object per struct; an empty array gives an
        // empty list.
        for (SharedClassCacheInfoStruct struk : backend) {
            info.add(SharedClassCacheInfoHooks.fromStruct(struk));
        }
        return info;
    }

    @MethodHookFor(
        method = "com/ibm/oti/shared/SharedClassUtilities.destroySharedCache(Ljava/lang/String;ILjava/lang/String;Z)I",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int destroySharedCache (Tag tag,
                                          Class SharedClassUtilities,
                                          String dir,
                                          int persistence,
                                          String cacheName,
                                          boolean verbose)
    {
        // The integer result is returned as produced by the backend, with no mapping applied.
        return SharedClassUtilitiesBackend.destroySharedCache(dir, persistence, cacheName, verbose);
    }
}
