/*
 * Calls the static com.ibm.oti.shared.SharedClassUtilities methods through reflection, passing
 * null as the target. It converts the cache-info list returned into an array of
 * SharedClassCacheInfoStruct by way of SharedClassCacheInfoBackend.toStruct.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SharedClassUtilitiesBackend {

    private static final MethodAccess GET_SHARED_CACHE_INFO = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassUtilities.getSharedCacheInfo(Ljava/lang/String;IZ)Ljava/util/List;"
    );

    private static final MethodAccess DESTROY_SHARED_CACHE = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassUtilities.destroySharedCache(Ljava/lang/String;ILjava/lang/String;Z)I"
    );

    public static SharedClassCacheInfoStruct[] findSharedClass(String cacheDir, int flags, boolean useCommandLineValues) {

        List infoList = (List) GET_SHARED_CACHE_INFO.invoke(null, cacheDir, flags, useCommandLineValues);

        // A null list becomes an empty array, so callers can iterate the result without a null
        // check. Null elements in the list still become null entries.
        if (infoList == null) {
            return new SharedClassCacheInfoStruct[0];
        }

        SharedClassCacheInfoStruct[] structArray = new SharedClassCacheInfoStruct[infoList.size()];

        int i = 0;

        for (Object info : infoList) {
            structArray[i++] = SharedClassCacheInfoBackend.toStruct(info);
        }

        return structArray;
    }

    /**
     * Forwards all four arguments to the static destroySharedCache and returns its int result as
     * is.
     */
    public static int destroySharedCache(String cacheDir, int persistence, String cacheName, boolean useCommandLineValues) {

        return DESTROY_SHARED_CACHE.invokeInt(null, cacheDir, persistence, cacheName, useCommandLineValues);
    }
}
