/*
 * Wraps a com.ibm.oti.shared.SharedClassTokenHelperImpl that is created and driven through
 * reflection. The constructor builds one helper instance and keeps it. findSharedClass,
 * storeSharedClass and getHelperType each forward their arguments to that instance through a
 * static handle, so the object must be constructed before any of them is used.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;

@Inaccessible
public class SharedClassTokenHelperImplBackend {

    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(
            BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassTokenHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V"
    );

    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassTokenHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;)[B"
    );

    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassTokenHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;)Z"
    );

    private static final MethodAccess GET_HELPER_TYPE = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassTokenHelperImpl.getHelperType()Ljava/lang/String;"
    );

    private Object sharedClassTokenHelperImpl;

    /**
     * A null classLoaderBackend falls back to the bootstrap loader. Either way the backend is cast
     * to ClassLoader, so an instance that is not a ClassLoader fails here with ClassCastException.
     */
    public SharedClassTokenHelperImplBackend(ClassLoaderBackend classLoaderBackend, int id, boolean canFind, boolean canStore) {

        if (classLoaderBackend==null)
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();

        sharedClassTokenHelperImpl = CONSTRUCTOR.newInstance((ClassLoader) classLoaderBackend, id, canFind, canStore);

    }

    public byte[] findSharedClass(String token, String className) {
        // The token and class name are passed through unchanged, and the reflective result is cast
        // to byte[].
        return (byte[]) FIND_SHARED_CLASS.invoke(sharedClassTokenHelperImpl, token, className);
    }

    public boolean storeSharedClass(String token, Class clazz) {
        return STORE_SHARED_CLASS.invokeBoolean(sharedClassTokenHelperImpl, token, clazz);
    }

    public String getHelperType() {
        return GET_HELPER_TYPE.invokeString(sharedClassTokenHelperImpl);
    }
}
