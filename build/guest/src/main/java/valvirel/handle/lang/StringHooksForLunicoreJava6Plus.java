package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lang.StringBackend;

/**
 * The chars of the String constructors that take a Charset, which exist from Java 6 on. The
 * charset is the guest's, so the bytes are decoded in the guest; the recompiler then calls
 * String(char[]) with the result.
 */
@Inaccessible
public final class StringHooksForLunicoreJava6Plus {

	private StringHooksForLunicoreJava6Plus() {
	}

	/**
	 * A null charset fails in the host constructor, as String itself fails for it.
	 */
	@KeepClassMember
	public static char[] init_bytes(byte[] bytes, Charset charset) {
		if (charset == null) {
			return StringBackend.new_StringWithCharset(bytes, true).toCharArray();
		}
		return StringHooksForLunicore.decode(charset, bytes, 0, bytes.length);
	}

	@KeepClassMember
	public static char[] init_bytes(byte[] bytes, int offset, int length, Charset charset)
			throws UnsupportedEncodingException {
		if (charset == null) {
			return StringBackend.new_StringWithCharset(bytes, offset, length, true).toCharArray();
		}
		StringHooksForLunicore.checkBounds(bytes, offset, length);
		return StringHooksForLunicore.decode(charset, bytes, offset, length);
	}
}
