/*
 * Charset-taking String constructor bodies that return decoded chars from
 * StringHooksForLunicoreJava6Plus, in the same shape as the byte[] methods of
 * LunicoreConstructorHooks.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;
import valvirel.handle.lang.StringHooksForLunicoreJava6Plus;

@Inaccessible
public final class LunicoreConstructorHooksJava6Plus {
    // String(byte[], Charset) =
    @KeepClassMember
    public static char[] s(byte[] bytes, Charset charset) {
        return StringHooksForLunicoreJava6Plus.init_bytes(bytes, charset);
    }

    // String(byte[], int, int, Charset) =
    @KeepClassMember
    public static char[] s(byte[] bytes, int offset, int length, Charset charset)
    throws UnsupportedEncodingException {
        // Passes the byte range and the Charset on unchanged.
        return StringHooksForLunicoreJava6Plus.init_bytes(bytes, offset, length, charset);
    }
}
