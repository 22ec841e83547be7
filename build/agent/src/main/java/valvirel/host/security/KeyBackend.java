/*
 * Gives reflective access to private fields and static methods of the JDK's Windows CryptoAPI key
 * class, so callers can read a key object's provider handle, key handle and length and pass those
 * handles to the static helpers. The static block resolves every member once at class
 * initialization. Off a Windows file system, or when a class or member is absent, it throws
 * ExceptionInInitializerError and the class cannot be used afterwards. The field readers wrap
 * reflection failures in KeyException, while the static-method wrappers swallow them.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyException;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class KeyBackend {
    private static Class<?> windowsKeyClass;
    private static Method methodCleanUp;
    private static Method methodGetContainerName;
    private static Method methodGetKeyType;

    private static Field fieldHCryptProv;
    private static Field fieldHCryptKey;
    private static Field fieldKeyLength;

    /**
     * This is set before the static block below runs, because static initializers run in source
     * order and the block reads it.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        if (!isWindows) throw new ExceptionInInitializerError("This can't happen");

        try {
            // The provider class is loaded and initialized first, so its static setup has run
            // before the key class and its members are touched.
            Class<?> cls = Class.forName("sun.security.mscapi.SunMSCAPI", true,
                ClassLoader.getSystemClassLoader());
            UnsafeUtils.ensureClassInitialized(cls);
            windowsKeyClass = Class.forName("sun.security.mscapi.Key", true,
                ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e1) {
            throw new ExceptionInInitializerError(e1);
        }

        try {
            methodCleanUp = windowsKeyClass.getDeclaredMethod("cleanUp", Long.TYPE, Long.TYPE);
            methodCleanUp.setAccessible(true);

            methodGetContainerName = windowsKeyClass.getDeclaredMethod("getContainerName", Long.TYPE);
            methodGetContainerName.setAccessible(true);

            methodGetKeyType = windowsKeyClass.getDeclaredMethod("getKeyType", Long.TYPE);
            methodGetKeyType.setAccessible(true);

            fieldHCryptProv = windowsKeyClass.getDeclaredField("hCryptProv");
            fieldHCryptProv.setAccessible(true);

            fieldHCryptKey = windowsKeyClass.getDeclaredField("hCryptKey");
            fieldHCryptKey.setAccessible(true);

            fieldKeyLength = windowsKeyClass.getDeclaredField("keyLength");
            fieldKeyLength.setAccessible(true);

        } catch (NoSuchMethodException | SecurityException | NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * hostRSAKey must be an instance of the key class or a subclass; any other object makes
     * getLong throw IllegalArgumentException, which is reported as KeyException.
     */
    public static long getHCryptProv(Object hostRSAKey) throws KeyException {
        try {
            return fieldHCryptProv.getLong(hostRSAKey);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new KeyException(e);
        }
    }

    public static long getHCryptKey(Object hostRSAKey) throws KeyException {
        try {
            return fieldHCryptKey.getLong(hostRSAKey);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new KeyException(e);
        }
    }

    public static int getKeyLength(Object hostRSAKey) throws KeyException {
        try {
            return fieldKeyLength.getInt(hostRSAKey);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new KeyException(e);
        }
    }

    /**
     * The target is static, so the receiver is null and the two longs are boxed. Every failure is
     * discarded, including an exception thrown by the target and wrapped in
     * InvocationTargetException, so callers get no signal.
     */
    public static void cleanUp(long hCryptProv, long hCryptKey) {
        try {
            methodCleanUp.invoke(null, hCryptProv, hCryptKey);
        } catch (IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e) {
            // ignored
        }
    }

    /**
     * Returns null when reflection fails or the target throws, so a null result can also mean
     * failure.
     */
    public static String getContainerName(long hCryptProv) {
        try {
            return (String) methodGetContainerName
                .invoke(null, hCryptProv);
        } catch (IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Like getContainerName, this maps any failure to a null result rather than an exception.
     */
    public static String getKeyType(long hCryptKey) {
        try {
            return (String) methodGetKeyType.invoke(null, hCryptKey);
        } catch (IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e) {
            return null;
        }
    }

}
