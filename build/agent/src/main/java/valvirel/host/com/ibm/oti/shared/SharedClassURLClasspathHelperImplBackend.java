/*
 * Drives a com.ibm.oti.shared.SharedClassURLClasspathHelperImpl through reflection, first turning
 * the string paths that callers pass into java.net.URL values. The constructor converts the path
 * array into a URL array and creates the helper, which every other method then uses. Path strings
 * that do not parse as URLs are not reported: addClasspathEntry sends a null URL instead, and
 * getUrlPathsFromStrings leaves a null slot in the array.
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
public class SharedClassURLClasspathHelperImplBackend {

    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.<init>(Ljava/lang/ClassLoader;[Ljava/net/URL;IZZ)V"
    );

    /**
     * The third parameter is an IndexHolder from the helper's own package, so the wrapper below
     * accepts it as a plain Object and passes it on.
     */
    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.findSharedClass(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/oti/shared/SharedClassURLClasspathHelper$IndexHolder;)[B"
    );

    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/lang/Class;I)Z"
    );

    private static final MethodAccess ADD_CLASS_PATH_ENTRY = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.addClasspathEntry(Ljava/net/URL;)V"
    );

    private static final MethodAccess CONFIRM_ALL_ENTRIES = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.confirmAllEntries()V"
    );

    private static final MethodAccess SET_CLASS_PATH = new MethodAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedClassURLClasspathHelperImpl.setClasspath([Ljava/net/URL;)V"
    );

    private Object sharedClassURLClasspathHelperImpl;

    public SharedClassURLClasspathHelperImplBackend(ClassLoaderBackend classLoaderBackend, String[] pathStringArray, int id, boolean canFind, boolean canStore) {

        if (classLoaderBackend==null)
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();

        // A null classLoaderBackend has already been replaced with the bootstrap loader. The cast
        // to ClassLoader throws ClassCastException for a backend that is not one.
        sharedClassURLClasspathHelperImpl = CONSTRUCTOR.newInstance((ClassLoader) classLoaderBackend, getUrlPathsFromStrings(pathStringArray), id, canFind, canStore);
    }

    public byte[] findSharedClass(String partition, String className, Object indexFoundAtHolder) {
        return (byte[]) FIND_SHARED_CLASS.invoke(sharedClassURLClasspathHelperImpl, partition, className, indexFoundAtHolder);
    }

    public boolean storeSharedClass(String partition, Class<?> clazz, int foundAtIndex) {
        return STORE_SHARED_CLASS.invokeBoolean(sharedClassURLClasspathHelperImpl, partition, clazz, foundAtIndex);
    }

    /**
     * If pathString is null, or if parsing it throws MalformedURLException, cpe stays null, and
     * that null is still forwarded to addClasspathEntry.
     */
    public void addClasspathEntry(String pathString) {

        URL cpe = null;

        if (pathString!=null) {

            try {
                cpe = new URL(pathString);
            } catch (MalformedURLException e) {
            }
        }

        ADD_CLASS_PATH_ENTRY.invoke(sharedClassURLClasspathHelperImpl, cpe);
    }

    public void confirmAllEntries() {
        CONFIRM_ALL_ENTRIES.invoke(sharedClassURLClasspathHelperImpl);
    }

    public void setClasspath(String[] pathStringArray) throws Exception {
        // The cast to Object keeps the URL array a single argument if invoke takes variable
        // arguments, instead of spreading its elements out as separate arguments.
        SET_CLASS_PATH.invoke(sharedClassURLClasspathHelperImpl, (Object) getUrlPathsFromStrings(pathStringArray));
    }

    private static URL[] getUrlPathsFromStrings(String[] pathStringArray) {

        // A null input array gives a null URL array, not an empty one.
        URL[] classpath = null;

        if (pathStringArray!=null) {

            classpath = new URL[pathStringArray.length];

            int i = 0;
            for (String path : pathStringArray) {

                try {
                    // Java evaluates the index, including i++, before the right-hand side. A
                    // malformed path therefore leaves its slot null and later URLs keep their
                    // positions: {"file:/a/", "bad", "file:/b/"} gives [a, null, b].
                    classpath[i++] = new URL(path);
                } catch (MalformedURLException e) {}
            }
        }

        return classpath;
    }
}
