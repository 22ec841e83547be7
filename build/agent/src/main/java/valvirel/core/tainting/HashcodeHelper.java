/*
 * Reproduces String.hashCode's 31-based polynomial by reading the string's backing array directly,
 * choosing the char[] layout, the Latin-1 byte layout or the UTF-16 byte layout according to
 * StringUtils.
 */
package valvirel.core.tainting;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Computes the String hash code directly from the backing store, without triggering any side-effects.
 */
public class HashcodeHelper {
    static int computeHashCode(final String value) {
        if (StringUtils.CHAR_CODED_STRING) {
            return charHashCode(value);
        } else if (StringUtils.isLatin1Coded(value)) {
            return latin1HashCode(value);
        } else {
            return utf16HashCode(value);
        }
    }

    private static int charHashCode(final String value) {
        final char[] valueArray = (char[]) UnsafeUtils.getObject(value, StringUtils.STRING_VALUE_OFFSET);
        // A negative field offset means there is no offset or count field, so the whole array is
        // hashed from index 0.
        int index = StringUtils.STRING_OFFSET_OFFSET < 0 ? 0
                : UnsafeUtils.getInt(value, StringUtils.STRING_OFFSET_OFFSET);
        final int count = StringUtils.STRING_COUNT_OFFSET < 0 ? valueArray.length
                : (index + UnsafeUtils.getInt(value, StringUtils.STRING_COUNT_OFFSET));
        int h = 0;
        for (; index < count; index++) {
            // (h << 5) - h equals 31 * h; for "ab" this gives 97 * 31 + 98 = 3105.
            h = (h << 5) - h + valueArray[index];
        }
        return h;
    }

    private static int latin1HashCode(final String value) {
        final byte[] valueArray = StringUtils.getByteValue(value);
        int h = 0;
        for (byte v : valueArray) {
            // Masking with 0xff treats bytes 128 to 255 as the unsigned chars they encode rather
            // than as negative values.
            h = 31 * h + (v & 0xff);
        }
        return h;
    }

    private static int utf16HashCode(final String value) {
        final byte[] valueArray = StringUtils.getByteValue(value);
        int h = 0;
        // UTF-16 stores two bytes per char, so the char count is half the array length.
        for (int i = 0, length = valueArray.length >> 1; i < length; i++) {
            h = 31 * h + StringUtils.getUtf16Char(valueArray, i);
        }
        return h;
    }
}
