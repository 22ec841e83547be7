package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Locale;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.trampolines.StringConstructorTrampoline;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.StringBackend;

/**
 * Guest side of the String members that the shared host String cannot serve for the guest: the
 * byte array constructors and getBytes work with the guest's charsets, case conversion takes a
 * guest Locale, CASE_INSENSITIVE_ORDER is the guest's comparator, and the String copy constructors
 * carry the taint of their argument. The recompiler (LunicoreHookConsumer) routes the constructor
 * calls here; the string trampolines call the other members.
 */
@Inaccessible
public final class StringHooksForLunicore {

	/**
	 * Java 1.4 has no Charset.defaultCharset().
	 */
	private static final boolean IS_JAVA5PLUS = BootInfo.getJRE().isJava5Plus();

	/**
	 * The last guest Locale converted, paired with its host Locale. Locales never change, so the
	 * pair is valid as long as the key is the same object.
	 */
	private static Pair lastLocale;

	private static Comparator caseInsensitiveOrder;

	private StringHooksForLunicore() {
	}

	/**
	 * After new String(String): the new string takes the taint of its argument.
	 */
	@KeepClassMember
	public static void init_String(String newString, String param) {
		StringConstructorTrampoline.init(newString, param);
	}

	@KeepClassMember
	public static void init_StringBuilder(String newString, StringBuilder param) {
		StringConstructorTrampoline.init(newString, param);
	}

	@KeepClassMember
	public static void init_StringBuffer(String newString, StringBuffer param) {
		StringConstructorTrampoline.init(newString, param);
	}

	/**
	 * The chars of new String(byte[]), decoded with the guest's default charset.
	 */
	@KeepClassMember
	public static char[] init_bytes(byte[] bytes) {
		return decode(defaultCharset(), bytes, 0, bytes.length);
	}

	@KeepClassMember
	public static char[] init_bytes(byte[] bytes, int offset, int length) {
		checkBounds(bytes, offset, length);
		return decode(defaultCharset(), bytes, offset, length);
	}

	/**
	 * A null charset name fails in the host constructor, as String itself fails for it.
	 */
	@KeepClassMember
	public static char[] init_bytes(byte[] bytes, int offset, int length, String charsetName)
			throws UnsupportedEncodingException {
		if (charsetName == null) {
			return StringBackend.new_String(bytes, offset, length, true).toCharArray();
		}
		checkBounds(bytes, offset, length);
		return decode(lookupCharset(charsetName), bytes, offset, length);
	}

	@KeepClassMember
	public static char[] init_bytes(byte[] bytes, String charsetName)
			throws UnsupportedEncodingException {
		if (charsetName == null) {
			return StringBackend.new_String(bytes, true).toCharArray();
		}
		return decode(lookupCharset(charsetName), bytes, 0, bytes.length);
	}

	/**
	 * The guest's String.CASE_INSENSITIVE_ORDER: an instance of the guest JRE's
	 * String$CaseInsensitiveComparator, made once.
	 */
	public static Comparator CASE_INSENSITIVE_ORDER() {
		Comparator order = caseInsensitiveOrder;
		if (order == null) {
			try {
				order = (Comparator) StringBackend.newCaseInsensitiveComparator(
						BootstrapClassLoader.getBootstrapClassLoader().loadGuestClass(
								"java.lang.String$CaseInsensitiveComparator", false));
			} catch (Exception failed) {
				throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
			}
			caseInsensitiveOrder = order;
		}
		return order;
	}

	/**
	 * String.getBytes() with the guest's default charset.
	 */
	public static byte[] getBytes(String string) {
		return encode(defaultCharset(), string);
	}

	public static byte[] getBytes(String string, String charsetName)
			throws UnsupportedEncodingException {
		if (charsetName == null) {
			throw new NullPointerException();
		}
		return encode(lookupCharset(charsetName), string);
	}

	/**
	 * A null charset fails in the host getBytes, as String itself fails for it.
	 */
	public static byte[] getBytes(String string, Charset charset) {
		if (charset == null) {
			return StringBackend.getBytesWithCharset(string, true);
		}
		return encode(charset, string);
	}

	/**
	 * String.toLowerCase() with the guest's default Locale.
	 */
	public static String RI_toLowerCase(String string) {
		return RI_toLowerCase(string, Locale.getDefault());
	}

	public static String RI_toUpperCase(String string) {
		return RI_toUpperCase(string, Locale.getDefault());
	}

	/**
	 * The host converts the case with the host Locale of the same language, country and variant;
	 * a null locale fails there as String.toLowerCase(null) does.
	 */
	public static String RI_toLowerCase(String string, Locale locale) {
		return StringBackend.String_toLowerCase(string, toHostLocale(locale));
	}

	public static String RI_toUpperCase(String string, Locale locale) {
		return StringBackend.String_toUpperCase(string, toHostLocale(locale));
	}

	/**
	 * The pair of the guest Locale and its host Locale; null for null.
	 */
	private static Pair toHostLocale(Locale locale) {
		if (locale == null) {
			return null;
		}
		Pair pair = lastLocale;
		if (pair == null || pair.keyRef != locale) {
			pair = new Pair(locale, StringBackend.getHostLocale(locale.getLanguage(),
					locale.getCountry(), locale.getVariant()));
			lastLocale = pair;
		}
		return pair;
	}

	/**
	 * The guest's default charset. Java 1.4 reads file.encoding and falls back to ISO-8859-1.
	 */
	private static Charset defaultCharset() {
		if (IS_JAVA5PLUS) {
			return Charset.defaultCharset();
		}
		try {
			return Charset.forName(System.getProperty("file.encoding"));
		} catch (IllegalArgumentException unsupported) {
			return Charset.forName("ISO-8859-1");
		}
	}

	/**
	 * Unknown and illegal charset names give UnsupportedEncodingException, as in String.
	 */
	private static Charset lookupCharset(String charsetName) throws UnsupportedEncodingException {
		try {
			return Charset.forName(charsetName);
		} catch (IllegalArgumentException unsupported) {
			throw new UnsupportedEncodingException(charsetName);
		}
	}

	/**
	 * The same checks, in the same order, as the String constructors make.
	 */
	static void checkBounds(byte[] bytes, int offset, int length) {
		if (length < 0) {
			throw new StringIndexOutOfBoundsException(length);
		}
		if (offset < 0) {
			throw new StringIndexOutOfBoundsException(offset);
		}
		if (offset > bytes.length - length) {
			throw new StringIndexOutOfBoundsException(offset + length);
		}
	}

	/**
	 * Malformed and unmappable input is replaced, as in the String constructors.
	 */
	static char[] decode(Charset charset, byte[] bytes, int offset, int length) {
		final CharBuffer chars = charset.decode(ByteBuffer.wrap(bytes, offset, length));
		final char[] result = new char[chars.remaining()];
		chars.get(result);
		return result;
	}

	private static byte[] encode(Charset charset, String string) {
		final ByteBuffer bytes = charset.encode(string);
		final byte[] result = new byte[bytes.remaining()];
		bytes.get(result);
		return result;
	}
}
