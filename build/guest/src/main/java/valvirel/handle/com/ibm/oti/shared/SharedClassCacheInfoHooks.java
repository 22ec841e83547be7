package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.com.ibm.oti.shared.SharedClassCacheInfoStruct;

/**
 * Builds guest SharedClassCacheInfo objects from the host struct that
 * SharedClassUtilitiesBackend returns for each cache.
 */
@Inaccessible
public class SharedClassCacheInfoHooks {

    /**
     * The package-private constructor taking the eleven values in the order the struct holds them.
     */
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.<init>(Ljava/lang/String;ZZIIJIIZJJ)V"
    );

    /**
     * Returns null for a null struct, so a converted list keeps null entries in place.
     */
    public static Object fromStruct(SharedClassCacheInfoStruct struct) {
        if (struct == null)
            return null;

        return CONSTRUCTOR.newInstance(
              struct.getCacheName(),
              struct.getIsCacheCompatible(),
              struct.getIsCachePersistent(),
              struct.getOSshmid(),
              struct.getOSsemid(),
              struct.getLastDetach(),
              struct.getCacheJVMLevel(),
              struct.getCacheAddressMode(),
              struct.getIsCacheCorrupt(),
              struct.getCacheSize(),
              struct.getCacheFreeBytes());
    }
}
