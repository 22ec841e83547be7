/*
 * Static bodies for String, StringBuilder, StringBuffer and number-wrapper constructors, each
 * forwarding to the matching init_ method of a handle class. Three shapes are used. Void methods
 * take the newly allocated object plus the argument and fill it in. char[] methods take only the
 * arguments and return the chars for the new String. The b, s, i and j methods return the
 * primitive parsed from a String. Overloads share names and are told apart by their parameter
 * types.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;

import valvirel.core.env.KeepClassMember;
import valvirel.handle.lang.ByteHandle;
import valvirel.handle.lang.IntegerHandle;
import valvirel.handle.lang.LongHandle;
import valvirel.handle.lang.ShortHandle;
import valvirel.handle.lang.StringBufferHooksForLunicore;
import valvirel.handle.lang.StringBuilderHooksForLunicore;
import valvirel.handle.lang.StringHooksForLunicore;

@Inaccessible
public final class LunicoreConstructorHooks {
    // String(String) =
    // String(StringBuilder)
    // String(StringBuffer)
    @KeepClassMember
    public static void s(String newString, String param) {
        // The new String arrives already allocated and is filled in place by the init call.
        StringHooksForLunicore.init_String(newString, param);
    }
    @KeepClassMember
    public static void s(String newString, StringBuilder param) {
        StringHooksForLunicore.init_StringBuilder(newString, param);
    }
    @KeepClassMember
    public static void s(String newString, StringBuffer param) {
        StringHooksForLunicore.init_StringBuffer(newString, param);
    }

    // String(byte[]) =
    @KeepClassMember
    public static char[] s(byte[] bytes) {
        // No String object is passed here; only the decoded char array is returned.
        return StringHooksForLunicore.init_bytes(bytes);
    }

    // String(byte[], int, int) =
    @KeepClassMember
    public static char[] s(byte[] bytes, int offset, int length) {
        return StringHooksForLunicore.init_bytes(bytes, offset, length);
    }

    // String(byte[], int, int, String) =
    @KeepClassMember
    public static char[] s(byte[] bytes, int offset, int length, String charsetName)
    throws UnsupportedEncodingException {
        // A charset name that is not supported surfaces as the declared
        // UnsupportedEncodingException.
        return StringHooksForLunicore.init_bytes(bytes, offset, length, charsetName);
    }

    // String(byte[], String) =
    @KeepClassMember
    public static char[] s(byte[] bytes, String charsetName)
    throws UnsupportedEncodingException {
        return StringHooksForLunicore.init_bytes(bytes, charsetName);
    }

    // StringBuilder(String) =
    @KeepClassMember
    public static void sb(StringBuilder newBuilder, String param) {
        StringBuilderHooksForLunicore.init_String(newBuilder, param);
    }

    // StringBuilder(CharSequence) =
    @KeepClassMember
    public static void sb(StringBuilder newBuilder, CharSequence param) {
        // Java picks the most specific overload at compile time, so an argument whose static type
        // is String binds to the String overload above. Only other CharSequence types reach this
        // one.
        StringBuilderHooksForLunicore.init_CharSequence(newBuilder, param);
    }

    // StringBuffer(String) =
    @KeepClassMember
    public static void sb(StringBuffer newBuffer, String param) {
        StringBufferHooksForLunicore.init_String(newBuffer, param);
    }

    // StringBuffer(CharSequence) =
    @KeepClassMember
    public static void sb(StringBuffer newBuffer, CharSequence param) {
        StringBufferHooksForLunicore.init_CharSequence(newBuffer, param);
    }

    // Byte(String) =
    @KeepClassMember
    public static byte b(String initValue) throws NumberFormatException {
        // Parse failures surface as the declared NumberFormatException.
        return ByteHandle.init_String(initValue);
    }

    /**
     * The short-returning s takes a single String, so its arity keeps it apart from the
     * String-constructor overloads of s.
     */
    @KeepClassMember
    public static short s(String initValue) throws NumberFormatException {
        return ShortHandle.init_String(initValue);
    }

    @KeepClassMember
    public static int i(String initValue) throws NumberFormatException {
        return IntegerHandle.init_String(initValue);
    }

    @KeepClassMember
    public static long j(String initValue) throws NumberFormatException {
        return LongHandle.init_String(initValue);
    }
}
