/*
 * Wraps a com.ibm.oti.shared.SharedClassURLHelperImpl, which is created once in the constructor
 * and reached through reflection for every later call. findSharedClass and storeSharedClass take
 * the location as a string and parse it into a URL. They then forward it together with the
 * partition and either the class name or the Class.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;

@Inaccessible
public class SharedClassURLHelperImplBackend {

    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V"
    );

    private static final MethodAccess SET_MINIMIZE_UPDATE_CHECKS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLHelperImpl.setMinimizeUpdateChecks()Z"
    );

    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLHelperImpl.findSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/String;)[B"
    );

    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/net/URL;Ljava/lang/Class;)Z"
    );

    private static final MethodAccess GET_HELPER_TYPE = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLHelperImpl.getHelperType()Ljava/lang/String;"
    );

    /**
     * Holds the reflectively created helper; it is not final, but it is assigned only in the
     * constructor.
     */
    private Object sharedClassURLHelperImpl;

    /**
     * A null classLoaderBackend is replaced by the bootstrap loader before the cast to
     * ClassLoader, which throws ClassCastException for a backend of another type.
     */
    public SharedClassURLHelperImplBackend(ClassLoaderBackend classLoaderBackend, int id, boolean canFind, boolean canStore) {

        if (classLoaderBackend==null)
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();

        sharedClassURLHelperImpl = CONSTRUCTOR.newInstance((ClassLoader) classLoaderBackend, id, canFind, canStore);

    }

    public boolean setMinimizeUpdateChecks() {
        return SET_MINIMIZE_UPDATE_CHECKS.invokeBoolean(sharedClassURLHelperImpl);
    }

    public byte[] findSharedClass(String partition, String path, String className) {

        URL url = null;

        // A path that throws MalformedURLException is swallowed, and the helper is then asked with
        // a null URL rather than the call failing here.
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
        }

        return (byte[]) FIND_SHARED_CLASS.invoke(sharedClassURLHelperImpl, partition, url, className);
    }

    public boolean storeSharedClass(String partition, String path, Class clazz) {

        URL url = null;

        // Uses the same parsing as findSharedClass, so an unparsable path reaches storeSharedClass
        // as a null URL.
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
        }

        return STORE_SHARED_CLASS.invokeBoolean(sharedClassURLHelperImpl, partition, url, clazz);
    }

    public String getHelperType() {
        return GET_HELPER_TYPE.invokeString(sharedClassURLHelperImpl);
    }
}
