/*
 * Copies the state of one com.ibm.oti.shared.SharedClassCacheInfo object into a plain
 * SharedClassCacheInfoStruct using reflection, so callers never link against that class. Each
 * accessor handle is built once when the class initializes, from a descriptor that names the
 * owner, the member and its JVM type signature. Every toStruct call then shares those handles.
 * toStruct reads ten values through getter methods and one, lastDetach, straight from a field, and
 * passes each into the matching struct setter.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SharedClassCacheInfoBackend {

    private static final MethodAccess GET_CACHE_NAME = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getCacheName()Ljava/lang/String;"
    );

    private static final MethodAccess IS_CACHE_COMPATIBLE = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.isCacheCompatible()Z"
    );

    private static final MethodAccess IS_CACHE_PERSISTENT = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.isCachePersistent()Z"
    );

    private static final MethodAccess GET_OS_SHMID = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getOSshmid()I"
    );

    private static final MethodAccess GET_OS_SEMID = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getOSsemid()I"
    );

    /**
     * lastDetach is reached as a field rather than through a getter, and toStruct reads it with
     * getLong.
     */
    private static final FieldAccess LAST_DETACH_FIELD = new FieldAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.lastDetach"
    );

    private static final MethodAccess GET_CACHE_JVM_LEVEL = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getCacheJVMLevel()I"
    );

    private static final MethodAccess GET_CACHE_ADDRESS_MODE = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getCacheAddressMode()I"
    );

    private static final MethodAccess IS_CACHE_CORRUPT = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.isCacheCorrupt()Z"
    );

    private static final MethodAccess GET_CACHE_SIZE = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getCacheSize()J"
    );

    private static final MethodAccess GET_CACHE_FREE_BYTES = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassCacheInfo.getCacheFreeBytes()J"
    );

    /**
     * Takes the cache-info object as Object because its type is only known by name. A null input
     * yields null rather than an empty struct, and SharedClassUtilitiesBackend.findSharedClass
     * puts that null straight into its result array.
     */
    public static SharedClassCacheInfoStruct toStruct(Object info) {

        if (info==null)
            return null;

        SharedClassCacheInfoStruct struct = new SharedClassCacheInfoStruct();

        struct.setCacheName(GET_CACHE_NAME.invokeString(info));

        struct.setIsCacheCompatible(IS_CACHE_COMPATIBLE.invokeBoolean(info));

        struct.setIsCachePersistent(IS_CACHE_PERSISTENT.invokeBoolean(info));

        struct.setOSshmid(GET_OS_SHMID.invokeInt(info));

        struct.setOSsemid(GET_OS_SEMID.invokeInt(info));

        struct.setLastDetach(LAST_DETACH_FIELD.getLong(info));

        struct.setCacheJVMLevel(GET_CACHE_JVM_LEVEL.invokeInt(info));

        struct.setCacheAddressMode(GET_CACHE_ADDRESS_MODE.invokeInt(info));

        struct.setIsCacheCorrupt(IS_CACHE_CORRUPT.invokeBoolean(info));

        struct.setCacheSize(GET_CACHE_SIZE.invokeLong(info));

        struct.setCacheFreeBytes(GET_CACHE_FREE_BYTES.invokeLong(info));

        return struct;
    }
}
