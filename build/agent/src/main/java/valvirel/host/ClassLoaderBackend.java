package valvirel.host;

import java.io.IOException;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.zones.NativeMethodBinder;

/**
 * A host class loader that defines guest classes: the bootstrap loader of the container, the
 * host peers of guest class loaders and the loader of guest annotations.
 */
public interface ClassLoaderBackend extends ClassLoaderReference {

    ContainerReference getContainerReference();

    /** The guest class loader object this backend serves, null for the bootstrap loader. */
    Object getGuestClassLoader();

    ClassLoaderProxy getClassLoaderProxy();

    ClassLoaderBackend getHostClassLoaderForGuestAnnotations();

    NativeMethodBinder getNativeMethodBinder();

    Class<?> loadGuestClass(String guestName, boolean resolve) throws ClassNotFoundException;

    Class<?> findLoadedGuestClass(String guestName);

    Class<?> defineUnprocessedGuestClass(String name, byte[] b, int off, int len) throws ClassFormatError;

    Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo memberInfo) throws ClassFormatError;

    /** Returns why the class may not be loaded, or null if it may. */
    String isDisallowedClass(String className);

    byte[] getResourceForHost(String name) throws IOException;

    String findResourceForGuest(String name);

    String[] findResourcesForGuest(String name) throws IOException;

    ClassData getClassData(Class<?> clazz);

    void setClassData(Class<?> clazz, ClassData classData);

    Object getClassLoadingLockForGuest(String name, Object hostLock);

    boolean registerAsParallelCapableForGuest(Class<?> callerClass, boolean parallelByDefault);

    boolean isRegisteredAsParallelCapableForGuest(Class<?> callerClass);

    void resolveGuestClass(Class<?> clazz);

    void clearGuestAssertionStatus();

    void setGuestClassAssertionStatus(String name, boolean enabled);

    void setGuestDefaultAssertionStatus(boolean enabled);

    void setGuestPackageAssertionStatus(String packageName, boolean enabled);
}
