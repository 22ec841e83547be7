/*
 * Builds guest Strings from byte arrays decoded with an explicit Charset by handing the arguments
 * straight to the matching String constructors, and init registers the class with the helper
 * backend.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lunicore.LunicoreHelperBackend;

/**
 * Implementations of Java 6+ helpers.
 */
@Inaccessible
public final class LunicoreHelperJava6Plus {

    /**
     * Registers this class as a guest helper class with the backend.
     */
    @KeepClassMember
    public static void init() {
        LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelperJava6Plus.class);
    }

    @KeepClassMember
    public static String java_lang_String(byte[] bytes, Charset charset) {
        return new String(bytes, charset);
    }

    /**
     * Decodes only the range starting at offset with length bytes; the String constructor throws
     * IndexOutOfBoundsException if that range falls outside the array.
     */
    @KeepClassMember
    public static String java_lang_String(byte[] bytes, int offset, int length, Charset charset) {
        return new String(bytes, offset, length, charset);
    }
}
