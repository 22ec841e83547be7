package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.KeyException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.RSACipherBackend;

@Inaccessible
public final class RSACipherHandle {
    /**
     * Parameters after tag and ignore follow the hooked descriptor ([BIJZ)[B: byte[] data, int
     * dataSize, long hCryptKey, boolean doEncrypt.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSACipher.encryptDecrypt([BIJZ)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSACipher_encryptDecrypt(
            Tag tag, Class<?> ignore, byte[] data, int dataSize, long hCryptKey, boolean doEncrypt)
            throws KeyException {
        // A KeyException from the backend reaches the caller unchanged.
        return RSACipherBackend.encryptDecrypt(data,dataSize,hCryptKey,doEncrypt);
    }

}
