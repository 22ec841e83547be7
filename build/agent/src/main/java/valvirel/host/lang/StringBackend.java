/*
 * Exposes host java.lang.String operations as static calls: constructors that take a charset name,
 * Charset or flag, case mapping and formatting with a locale carried in a Pair, Locale creation,
 * and a seeded 32-bit string hash. Most methods pass their arguments straight to the host String
 * API. The only shared mutable state is the lazily chosen hash seed, which every later
 * getStringHash32 call reuses.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import valvirel.core.cache.Pair;
import valvirel.core.utils.ReflectionUtils;

/**
 * Native methods for manipulating strings.
 */
@Inaccessible
public final class StringBackend {

    /**
     * Holds four fixed host classes plus SerializedLambda when the host can load it, so its length
     * is four or five.
     */
    public static final Class[] HOST_CLASSES_WITH_CUSTOM_TO_STRING;

    static {
        ArrayList<Class> list = new ArrayList<Class>();
        list.add(StringBuilder.class);
        list.add(StringBuffer.class);
        list.add(Class.class);
        list.add(MethodHandles.Lookup.class);
        try {
            // A null loader asks the bootstrap loader, and false skips static initialization. A
            // missing class is simply left out of the list.
            list.add(Class.forName("java.lang.invoke.SerializedLambda", false, null));
        } catch (ClassNotFoundException e) {
            // not available on this host
        }
        
        HOST_CLASSES_WITH_CUSTOM_TO_STRING = list.toArray(new Class[list.size()]);
    }
    
    /**
     * Builds an instance of implClass through its declared constructor matching
     * ReflectionUtils.NO_ARGUMENT_TYPES. setAccessible lets a non-public constructor be used, and
     * any reflective failure propagates to the caller.
     */
    public static Object newCaseInsensitiveComparator(Class/* <? extends Comparator<String>>*/ implClass) throws Exception {
        Constructor con = implClass.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);
        con.setAccessible(true);
        return con.newInstance();
    }

    public static String new_String(byte bytes[]) {
        return new String(bytes);
    }

    /**
     * When nullCharsetName is true, a null name is passed on, and the host String constructor
     * rejects it with NullPointerException. Otherwise the bytes are decoded as UTF-8.
     */
    public static String new_String(byte bytes[], boolean nullCharsetName) throws UnsupportedEncodingException {
        return new String(bytes, nullCharsetName ? null : "UTF-8");
    }

    public static String new_String(byte bytes[], int offset, int length) {
        return new String(bytes, offset, length);
    }

    public static String new_String(byte bytes[], int offset, int length, boolean nullCharsetName) throws UnsupportedEncodingException {
        return new String(bytes, offset, length, nullCharsetName ? null : "UTF-8");
    }

    /**
     * The flag chooses between a null Charset, which the host constructor rejects, and the host
     * default charset.
     */
    public static String new_StringWithCharset(byte bytes[], boolean nullCharset) {
        return new String(bytes, nullCharset ? null : Charset.defaultCharset());
    }

    public static String new_StringWithCharset(byte bytes[], int offset, int length, boolean nullCharset) throws UnsupportedEncodingException {
        return new String(bytes, offset, length, nullCharset ? null : Charset.defaultCharset());
    }

    /**
     * Encodes with the host default charset unless nullCharset is true, in which case a null
     * Charset goes to getBytes.
     */
    public static byte[] getBytesWithCharset(String str, boolean nullCharset) {
        return str.getBytes(nullCharset ? null : Charset.defaultCharset());
    }

    public static String new_StringWithCharset(byte bytes[], Charset charset) {
        return new String(bytes, charset);
    }

    public static String new_StringWithCharset(byte bytes[], int offset, int length, Charset charset) {
        return new String(bytes, offset, length, charset);
    }

    /**
     * The Locale is unwrapped from localePair. A null pair passes a null Locale on to the host
     * case mapping.
     */
    public static String String_toUpperCase(String str, Pair localePair) {
        return str.toUpperCase(getHostLocale(localePair));
    }

    public static String String_toLowerCase(String str, Pair localePair) {
        return str.toLowerCase(getHostLocale(localePair));
    }
    
    /**
     * String.format accepts a null Locale and then applies no localization, which is what a null
     * pair produces here.
     */
    public static String String_format(Pair localePair, String format, Object[] args) {
        return String.format(getHostLocale(localePair), format, args);
    }

    /**
     * The pair's valueRef must hold a Locale, or the cast throws ClassCastException.
     */
    private static Locale getHostLocale(Pair localePair) {
        if (localePair != null) {
            return (Locale) localePair.valueRef;
        } else {
            return null;
        }
    }
    
    public static Object getHostLocale(String language, String country, String variant) {
        return new Locale(language, country, variant);
    }

    /**
     * Zero means the seed is not chosen yet. It is volatile so the double-checked initialization
     * below publishes the value across threads.
     */
    private static volatile int HASHING_SEED;

    public static int getStringHash32(String source) {
        // simplified version of MurmurHash3 32bit with a random seed
        if (HASHING_SEED == 0) {
            synchronized (StringBackend.class) {
                if (HASHING_SEED == 0) {
                    // Takes the low 32 bits of a random double's bit pattern. If that happens to
                    // be zero, the seed stays unset and a later call draws again.
                    HASHING_SEED = (int) Double.doubleToLongBits(Math.random());
                }
            }
        }
        int h1 = HASHING_SEED;
        int off = 0;
        int count = source.length();
        while (count >= 2) {
            // Packs two UTF-16 chars into one 32-bit block, the first in the low half and the
            // second in the high half. For "abc" the first block is 0x00620061, and 'c' is left
            // for the tail step.
            int k1 = source.charAt(off++) & 0xFFFF | (source.charAt(off++) << 16);
            count -= 2;

            // The multiply, rotate and multiply steps scramble the block before it is mixed into
            // h1.
            k1 *= 0xCC9E2D51;
            k1 = Integer.rotateLeft(k1, 15);
            k1 *= 0x1B873593;

            h1 ^= k1;
            h1 = Integer.rotateLeft(h1, 13);
            h1 = h1 * 5 + 0xE6546B64;
        }

        // An odd length leaves one char. It is scrambled the same way and XORed in, but without
        // the rotate and add applied to full blocks.
        if (count > 0) {
            int k1 = source.charAt(off); // 0-extends
            k1 *= 0xCC9E2D51;
            k1 = Integer.rotateLeft(k1, 15);
            k1 *= 0x1B873593;
            h1 ^= k1;
        }

        // finalization
        h1 ^= source.length() * 2; // length in bytes
        // These shift, multiply and XOR rounds spread every input bit over the whole result, so
        // strings that differ slightly give very different hashes.
        h1 ^= h1 >>> 16;
        h1 *= 0x85EBCA6B;
        h1 ^= h1 >>> 13;
        h1 *= 0xC2B2AE35;
        h1 ^= h1 >>> 16;
        return h1;
    }

}
