package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.KeyBackend;

/**
 * Hooks for the static natives of the guest sun.security.mscapi.Key, answered by the host provider
 * through KeyBackend. The guest keys hold the host's provider and key handles, so the handles pass
 * through unchanged.
 */
@Inaccessible
public final class KeyHandle {

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/Key.cleanUp(JJ)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void Key_cleanUp(Tag tag, Class<?> ignore, long hCryptProv, long hCryptKey) {
        KeyBackend.cleanUp(hCryptProv, hCryptKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/Key.getContainerName(J)Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static String Key_getContainerName(Tag tag, Class<?> ignore, long hCryptProv) {
        return KeyBackend.getContainerName(hCryptProv);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/Key.getKeyType(J)Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static String Key_getKeyType(Tag tag, Class<?> ignore, long hCryptKey) {
        return KeyBackend.getKeyType(hCryptKey);
    }

}
