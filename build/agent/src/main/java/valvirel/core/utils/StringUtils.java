package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.tainting.TaintDebugger;

/** Provides some unexposed {@link String} related functionalities via
 * {@link UnsafeUtils}. */
@Inaccessible
public final class StringUtils {

    public static final char ESCAPE_CHARACTER = '\\';
    public static final String ESCAPE_CHARACTER_STRING = String.valueOf(ESCAPE_CHARACTER);
    public static final String ESCAPED_ESCAPE_CHARACTER = "\\\\";

    private static final boolean ALLOC_UTF16_STRINGS;
    public static final long STRING_OFFSET_OFFSET;
    public static final long STRING_COUNT_OFFSET;
    public static final long STRING_HASH_OFFSET;
    public static final long STRING_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(String.class, "value");
    public static final long STRING_METADATA_OFFSET;

    public static final long STRING_BUILDER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class, "value");
    public static final long STRING_BUILDER_COUNT_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class, "count");
    public static final long STRING_BUILDER_CAPACITY_OFFSET;
    public static final long STRING_BUILDER_METADATA_OFFSET;

    public static final long STRING_BUFFER_VALUE_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class, "value");
    public static final long STRING_BUFFER_COUNT_OFFSET = UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class, "count");
    public static final long STRING_BUFFER_CAPACITY_OFFSET;
    public static final long STRING_BUFFER_METADATA_OFFSET;

    public static final long STRING_CODER_OFFSET;
    public static final boolean CHAR_CODED_STRING;

    public static final long STRING_BUILDER_CODER_OFFSET;
    public static final boolean CHAR_CODED_STRING_BUILDER;

    public static final long STRING_BUFFER_CODER_OFFSET;
    public static final boolean CHAR_CODED_STRING_BUFFER;

    public static final String ISO_LATIN1_CHARSET_NAME = "ISO-8859-1";

    public static String UTF16_CHARSET_NAME;

    public static final byte LATIN1_CODED = 0;
    public static final byte UTF16_CODED = 1;

    public static final Charset LATIN1_CHARSET;
    public static final Charset UTF16_CHARSET;

    public static int HI_BYTE_SHIFT;
    public static int LO_BYTE_SHIFT;

    public static final String LINE_SEPARATOR;

    static {

        long hashOffset = UnsafeUtils.getFieldOffset(String.class, "hash");

        if (hashOffset == Long.MIN_VALUE) {

            hashOffset = UnsafeUtils.getFieldOffsetOrFail(String.class, "hashCode");
        }

        STRING_HASH_OFFSET = hashOffset;
        STRING_OFFSET_OFFSET = UnsafeUtils.getFieldOffset(String.class, "offset");
        STRING_COUNT_OFFSET = UnsafeUtils.getFieldOffset(String.class, "count");

        STRING_METADATA_OFFSET = UnsafeUtils.getFieldOffset(String.class, "metadata");
        STRING_BUILDER_METADATA_OFFSET = UnsafeUtils.getFieldOffset(StringBuilder.class, "metadata");
        STRING_BUFFER_METADATA_OFFSET = UnsafeUtils.getFieldOffset(StringBuffer.class, "metadata");

        STRING_BUILDER_CAPACITY_OFFSET = UnsafeUtils.getFieldOffset(StringBuilder.class, "capacity");
        STRING_BUFFER_CAPACITY_OFFSET = UnsafeUtils.getFieldOffset(StringBuffer.class, "capacity");

        STRING_CODER_OFFSET = UnsafeUtils.getFieldOffset(String.class, "coder", byte.class);
        CHAR_CODED_STRING = STRING_CODER_OFFSET == Long.MIN_VALUE;

        STRING_BUILDER_CODER_OFFSET = UnsafeUtils.getFieldOffset(StringBuilder.class, "coder", byte.class);
        CHAR_CODED_STRING_BUILDER = STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE;

        STRING_BUFFER_CODER_OFFSET = UnsafeUtils.getFieldOffset(StringBuffer.class, "coder", byte.class);
        CHAR_CODED_STRING_BUFFER = STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE;

        LATIN1_CHARSET = Charset.forName(ISO_LATIN1_CHARSET_NAME);

        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {

            HI_BYTE_SHIFT = 8;
            LO_BYTE_SHIFT = 0;

            UTF16_CHARSET_NAME = "UTF-16BE";

        } else {

            HI_BYTE_SHIFT = 0;
            LO_BYTE_SHIFT = 8;

            UTF16_CHARSET_NAME = "UTF-16LE";
        }

        UTF16_CHARSET = Charset.forName(UTF16_CHARSET_NAME);

        boolean allocUtf16Strings = false;

        if (JREInfo.getHostInfo().isJava9Plus()) {

            allocUtf16Strings = Flag.getBoolean("oceanic.AllocUTF16Strings");

            if (allocUtf16Strings) {

                try {

                    for (final Field field: String.class.getDeclaredFields()) {

                        if (!Modifier.isStatic(field.getModifiers())) {

                            final String name = field.getName();
                            final Class<?> type = field.getType();

                            if ((!name.equals("value") || type != byte[].class)
                                    && (!name.equals("coder") || type != byte.class)
                                    && (!name.equals("hash") || type != int.class)
                                    && (!name.equals("metadata") || type != Object.class)
                                    && (!name.equals("hashIsZero") || type != boolean.class)) {

                                ConsoleLogger.warning(Messages.allocUtf16StringsIsNotSupported(field.toString()));

                                allocUtf16Strings = false;
                            }
                        }
                    }

                } catch (final Throwable failed) {

                    BuiltInSelfTest.ENVIRONMENT.fail(failed);

                    allocUtf16Strings = false;
                }
            }
        }

        ALLOC_UTF16_STRINGS = allocUtf16Strings;

        if (TaintDebugger.TEST_TAINTING) {

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "java.lang.String uses " +
                    (CHAR_CODED_STRING ? "char[]" : "byte[]"));

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "java.lang.StringBuffer uses " +
                    (CHAR_CODED_STRING_BUFFER ? "char[]" : "byte[]"));

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "java.lang.StringBuilder uses " +
                    (CHAR_CODED_STRING_BUILDER ? "char[]" : "byte[]"));

            final FieldAccess compactStrings =
                    new FieldAccess("java/lang/String.COMPACT_STRINGS");

            if (compactStrings.isSupported()) {

                ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "byte[] compaction is " +
                        (compactStrings.getBoolean(null) ? "ENABLED (mixed encoding in LATIN1 and UTF16)" :
                                "DISABLED (all encoding in UTF16)"));
            }

            ConsoleLogger.debug("BuiltInSelfTest.TAINTING", "AllocUTF16Strings is " +
                    (ALLOC_UTF16_STRINGS ? "ENABLED" : "DISABLED"));
        }

        String line = System.getProperty("line.separator");

        if (line == null) {

            if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {

                line = "\r\n";

            } else {

                line = "\n";
            }
        }

        LINE_SEPARATOR = line;
    }

    /** Returns {@code true} if {@code String}, {@code StringBuilder} and
     * {@code StringBuffer} have metadata objects fields. */
    public static boolean metadataObjectFieldsArePresent() {

        return STRING_METADATA_OFFSET >= 0L &&
                STRING_BUILDER_METADATA_OFFSET >= 0L &&
                STRING_BUFFER_METADATA_OFFSET >= 0L;
    }

    /** Returns {@code true} if given string contains only characters up to
     * {@code 255}, i.e. LATIN1 characters. */
    public static boolean isAllASCII(final String input) {

        for (int i = 0; i < input.length(); i++) {

            int c = input.charAt(i);

            if (c > 255) {

                return false;
            }
        }

        return true;
    }

    /** Returns the given {@code String} coder or {@link #LATIN1_CODED}
     * if the given string is {@code null}. If no coder object field is
     * present, it raises a fatal VM error.
     *
     * @see #STRING_CODER_OFFSET
     *
     * @param string the {@code String} whose coder is returned.
     *
     * @return one of {@link #LATIN1_CODED} and {@link #UTF16_CODED}. */
    public static byte getCoder(final String string) {

        final long offset = STRING_CODER_OFFSET;

        if (offset >= 0) {

            return string != null ?
                    UnsafeUtils.getByte(string, offset) :
                    LATIN1_CODED;
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuilder} coder or {@link
     * #LATIN1_CODED} if the given {@code StringBuilder} is {@code null}.
     * If no coder object field is present, it raises a fatal VM error.
     *
     * @see #STRING_BUILDER_CODER_OFFSET
     *
     * @param string the {@code StringBuilder} whose coder is returned.
     *
     * @return one of {@link #LATIN1_CODED} and {@link #UTF16_CODED}. */
    public static byte getCoder(final StringBuilder string) {

        final long offset = STRING_BUILDER_CODER_OFFSET;

        if (offset >= 0) {

            return string != null ?
                    UnsafeUtils.getByte(string, offset) :
                    LATIN1_CODED;
        }

        throw failAccess();
    }

    /** Sets the given {@code StringBuilder} coder. A {@code null} string is
     * ignored. If no coder object field is present, it raises a fatal VM error. */
    public static void setCoder(final StringBuilder string, final byte coder) {

        final long offset = STRING_BUILDER_CODER_OFFSET;

        if (offset >= 0) {

            if (string != null) {

                UnsafeUtils.putByte(string, offset, coder);
            }

            return;
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuffer} coder or {@link #LATIN1_CODED}
     * if the given {@code StringBuffer} is {@code null}. If no coder object
     * field is present, it raises a fatal VM error.
     *
     * @see #STRING_BUFFER_CODER_OFFSET
     *
     * @param string the {@code StringBuffer} whose coder is returned. */
    public static byte getCoder(final StringBuffer string) {

        final long offset = STRING_BUFFER_CODER_OFFSET;

        if (offset >= 0) {

            return string != null ?
                    UnsafeUtils.getByte(string, offset) :
                    LATIN1_CODED;
        }

        throw failAccess();
    }

    /** Sets the given {@code StringBuffer} coder. A {@code null} string is
     * ignored. If no coder object field is present, it raises a fatal VM error. */
    public static void setCoder(final StringBuffer string, final byte coder) {

        final long offset = STRING_BUFFER_CODER_OFFSET;

        if (offset >= 0) {

            if (string != null) {

                UnsafeUtils.putByte(string, offset, coder);
            }

            return;
        }

        throw failAccess();
    }

    /** Returns the {@code char} at given {@code index} from the
     * given LATIN1 coded byte-array string representation.
     *
     * @param value the byte-array.
     * @param index the character location in the given byte-array
     *
     * @return the character at {@code index}. */
    public static char getLatin1Char(final byte[] value, int index) {

        if (value != null) {

            if (index >= 0) {

                if (index < value.length) {

                    return (char)(value[index] & 0xff);
                }
            }
        }

        throw failAccess();
    }

    /** Returns the {@code char} at given {@code index} from the
     * given UTF16 coded byte-array string representation.
     *
     * @param value the byte-array.
     * @param index the character location in the given byte-array
     *
     * @return the character at {@code index}. */
    public static char getUtf16Char(final byte[] value, int index) {

        index <<= 1;

        if (value != null) {

            if (index >= 0) {

                if (index < value.length) {

                    return (char)(((value[index++] & 0xff) << HI_BYTE_SHIFT) |
                                  ((value[index]   & 0xff) << LO_BYTE_SHIFT));
                }
            }
        }

        throw failAccess();
    }

    /** Puts the given {@code char} in the given byte-array at given {@code index}. */
    public static void putLatin1Char(final byte[] value, int index, final char c) {

        if (isLatin1Coded(c)) {

            if (value != null) {

                if (index >= 0) {

                    if (index < value.length) {

                        value[index] = (byte)c;

                        return;
                    }
                }
            }
        }

        throw failAccess();
    }

    /** Returns a UTF16 coded copy of the given string if it is LATIN1 coded,
     * otherwise the given string itself. */
    public static String inflate(String string) {

        if (isLatin1Coded(string)) {

            final byte[] latin1Value = getByteValue(string);
            final byte[] utf16Value = new byte[latin1Value.length << 1];

            for (int i = 0; i < latin1Value.length; i++)  {

                putUtf16Char(utf16Value, i, getLatin1Char(latin1Value, i));
            }

            string = newUtf16String(utf16Value, 0, latin1Value.length);
        }

        return string;
    }

    /** Puts the given {@code char} in the given byte-array at given {@code index}. */
    public static void putUtf16Char(final byte[] value, int index, final char c) {

        index <<= 1;

        if (value != null) {

            if (index >= 0) {

                if (index < value.length) {

                    value[index++] = (byte)(c >> HI_BYTE_SHIFT);
                    value[index]   = (byte)(c >> LO_BYTE_SHIFT);

                    return;
                }
            }
        }

        throw failAccess();
    }

    /** Returns the given {@code String} object value at field {@link
     * #STRING_OFFSET_OFFSET}. If no offset object field is present or
     * the given string is {@code null}, it returns {@code 0}.
     *
     * @see #STRING_OFFSET_OFFSET
     *
     * @param string the {@code String} whose {@code offset} value is returned.
     *
     * @return the offset value of given string or {@code 0}. */
    public static int getOffset(final String string) {

        return STRING_OFFSET_OFFSET >= 0 && string != null ?
                UnsafeUtils.getInt(string, STRING_OFFSET_OFFSET) : 0;
    }

    /** Returns the given {@code String} {@code char[]} value at field {@link
     * #STRING_VALUE_OFFSET}, or {@code null} if the given string is {@code null}.
     * If no value object field is present or the coder field is present, it
     * raises a fatal VM error.
     *
     * @see #STRING_VALUE_OFFSET
     *
     * @param string the {@code String} whose {@code char[]} value is returned.
     *
     * @return the {@code char[]} value field of given string. */
    public static char[] getCharValue(final String string) {

        if (CHAR_CODED_STRING) {

            if (STRING_VALUE_OFFSET >= 0) {

                return string != null ? (char[])UnsafeUtils.getObject(string, STRING_VALUE_OFFSET) : null;
            }
        }

        throw failAccess();
    }

    /** Returns the given {@code String} {@code byte[]} value at field {@link
     * #STRING_VALUE_OFFSET}, or {@code null} if the given string is {@code null}.
     * If no value object field is present or the coder field is not present, it
     * raises a fatal VM error.
     *
     * @see #STRING_VALUE_OFFSET
     *
     * @param string the {@code String} whose {@code byte[]} value is returned.
     *
     * @return the {@code byte[]} value field of given string. */
    public static byte[] getByteValue(final String string) {

        if (!CHAR_CODED_STRING) {

            if (STRING_VALUE_OFFSET >= 0) {

                return string != null ? (byte[])UnsafeUtils.getObject(string, STRING_VALUE_OFFSET) : null;
            }
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuffer} count field value.
     *
     * @see #STRING_BUFFER_COUNT_OFFSET
     *
     * @param string the {@code StringBuffer} whose count field value is returned.
     *
     * @return the count field value of given string. */
    public static int getCount(final StringBuffer string) {

        if (STRING_BUFFER_COUNT_OFFSET >= 0) {

            return string != null ? UnsafeUtils.getInt(string, STRING_BUFFER_COUNT_OFFSET) : 0;
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuffer} {@code char[]} value at field {@link
     * #STRING_BUFFER_VALUE_OFFSET}, or {@code null} if the given {@code StringBuffer}
     * is {@code null}. If no value object field is present or the coder field is
     * present, it raises a fatal VM error.
     *
     * @see #STRING_BUFFER_VALUE_OFFSET
     *
     * @param string the {@code StringBuffer} whose value is returned.
     *
     * @return the value of given {@code StringBuffer}s {@code char[]} value. */
    public static char[] getCharValue(final StringBuffer string) {

        if (CHAR_CODED_STRING_BUFFER) {

            if (STRING_BUFFER_VALUE_OFFSET >= 0) {

                return string != null ? (char[])UnsafeUtils.getObject(string, STRING_BUFFER_VALUE_OFFSET) : null;
            }
        }

        throw failAccess();
    }

    /** Sets the given {@code StringBuffer} {@code char[]} with given {@code char[]}. A {@code null}
     * string is ignored. If no value object field is present or the coder field is present, it raises
     * a fatal VM error.
     *
     * @see #STRING_BUFFER_VALUE_OFFSET
     *
     * @param string the {@code StringBuffer} whose {@code char[]} value is set.
     * @param value  the new {@code char[]} value to set. */
    public static void setCharValue(final StringBuffer string, final char[] value) {

        if (CHAR_CODED_STRING_BUFFER) {

            if (STRING_BUFFER_VALUE_OFFSET >= 0) {

                if (string != null) {

                    UnsafeUtils.putObject(string, STRING_BUFFER_VALUE_OFFSET, value);
                }

                return;
            }
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuffer} {@code byte[]} value at field {@link
     * #STRING_BUFFER_VALUE_OFFSET}, or {@code null} if the given {@code StringBuffer}
     * is {@code null}. If no value object field is present or the coder field is not
     * present, it raises a fatal VM error.
     *
     * @see #STRING_BUFFER_VALUE_OFFSET
     *
     * @param string the {@code java.lang.StringBuffer} whose value is returned.
     *
     * @return the value of given {@code StringBuffer}s {@code byte[]} value. */
    public static byte[] getByteValue(final StringBuffer string) {

        if (!CHAR_CODED_STRING_BUFFER) {

            if (STRING_BUFFER_VALUE_OFFSET >= 0) {

                return string != null ? (byte[])UnsafeUtils.getObject(string, STRING_BUFFER_VALUE_OFFSET) : null;
            }
        }

        throw failAccess();
    }

    /** Sets the given {@code StringBuffer} {@code byte[]} with given {@code byte[]}. A {@code null}
     * string is ignored. If no value object field is present or the coder field is not present, it
     * raises a fatal VM error.
     *
     * @see #STRING_BUFFER_VALUE_OFFSET
     *
     * @param string the {@code java.lang.StringBuffer} whose {@code byte[]} value is set.
     * @param value  the new {@code byte[]} value to set. */
    public static void setByteValue(final StringBuffer string, final byte[] value) {

        if (!CHAR_CODED_STRING_BUFFER) {

            if (STRING_BUFFER_VALUE_OFFSET >= 0) {

                if (string != null) {

                    UnsafeUtils.putObject(string, STRING_BUFFER_VALUE_OFFSET, value);
                }

                return;
            }
        }

        throw failAccess();
    }

    public static byte[] charsToUtf16Bytes(final char[] charValue) {

        if (charValue != null) {

            final byte[] byteValue = new byte[charValue.length * 2];

            for (int index = 0; index < charValue.length; index++) {

                StringUtils.putUtf16Char(byteValue, index, charValue[index]);
            }

            return byteValue;
        }

        return null;
    }


    /** Returns the given {@code StringBuilder} count field value.
     *
     * @see #STRING_BUILDER_COUNT_OFFSET
     *
     * @param string the {@code StringBuilder} whose count field value is returned.
     *
     * @return the count field value of given string. */
    public static int getCount(final StringBuilder string) {

        if (STRING_BUILDER_COUNT_OFFSET >= 0) {

            return string != null ? UnsafeUtils.getInt(string, STRING_BUILDER_COUNT_OFFSET) : 0;
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuilder} {@code char[]} value at field {@link
     * #STRING_BUILDER_VALUE_OFFSET}, or {@code null} if the given {@code StringBuilder}
     * is {@code null}. If no value object field is present or the coder field is
     * present, it raises a fatal VM error.
     *
     * @see #STRING_BUILDER_VALUE_OFFSET
     *
     * @param string the {@code StringBuilder} whose value is returned.
     *
     * @return the value of given {@code StringBuilder}s {@code char[]} value. */
    public static char[] getCharValue(final StringBuilder string) {

        if (CHAR_CODED_STRING_BUILDER) {

            if (STRING_BUILDER_VALUE_OFFSET >= 0) {

                return string != null ? (char[])UnsafeUtils.getObject(string, STRING_BUILDER_VALUE_OFFSET) : null;
            }
        }

        throw failAccess();
    }

    /** Sets the given {@code StringBuilder} {@code char[]} with given {@code char[]}. A {@code null}
     * string is ignored. If no value object field is present or the coder field is present, it raises
     * a fatal VM error.
     *
     * @see #STRING_BUILDER_VALUE_OFFSET
     *
     * @param string the {@code StringBuilder} whose {@code char[]} value is set.
     * @param value  the new {@code char[]} value to set. */
    public static void setCharValue(final StringBuilder string, final char[] value) {

        if (CHAR_CODED_STRING_BUILDER) {

            if (STRING_BUILDER_VALUE_OFFSET >= 0) {

                if (string != null) {

                    UnsafeUtils.putObject(string, STRING_BUILDER_VALUE_OFFSET, value);
                }

                return;
            }
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuilder} {@code byte[]} value at field {@link
     * #STRING_BUILDER_VALUE_OFFSET}, or {@code null} if the given {@code StringBuilder}
     * is {@code null}. If no value object field is present or the coder field is not
     * present, it raises a fatal VM error.
     *
     * @see #STRING_BUILDER_VALUE_OFFSET
     *
     * @param string the {@code java.lang.StringBuilder} whose value is returned.
     *
     * @return the value of given {@code StringBuilder}s {@code byte[]} value. */
    public static byte[] getByteValue(final StringBuilder string) {

        if (!CHAR_CODED_STRING_BUILDER) {

            if (STRING_BUILDER_VALUE_OFFSET >= 0) {

                return string != null ? (byte[])UnsafeUtils.getObject(string, STRING_BUILDER_VALUE_OFFSET) : null;
            }
        }

        throw failAccess();
    }

    /** Sets the given {@code StringBuilder} {@code byte[]} with given {@code byte[]}. A {@code null}
     * string is ignored. If no value object field is present or the coder field is not present, it
     * raises a fatal VM error.
     *
     * @see #STRING_BUILDER_VALUE_OFFSET
     *
     * @param string the {@code java.lang.StringBuilder} whose {@code byte[]} value is set.
     * @param value  the new {@code byte[]} value to set. */
    public static void setByteValue(final StringBuilder string, final byte[] value) {

        if (!CHAR_CODED_STRING_BUILDER) {

            if (STRING_BUILDER_VALUE_OFFSET >= 0) {

                if (string != null) {

                    UnsafeUtils.putObject(string, STRING_BUILDER_VALUE_OFFSET, value);
                }

                return;
            }
        }

        throw failAccess();
    }

    /** Returns the given {@code StringBuffer} value at field {@link
     * #STRING_BUFFER_VALUE_OFFSET} as {@code char[]} in any environment, i.e.
     * LATIN1 and/or UTF16 encoding, or {@code null} if the given
     * {@code java.lang.StringBuffer} is {@code null}. If no value object field
     * is present, it raises a fatal VM error.
     *
     * @see #STRING_BUFFER_VALUE_OFFSET
     *
     * @param string the {@code java.lang.StringBuffer} whose value is returned.
     *
     * @return the value of given {@code StringBuffer}s {@code char[]} value. */
    public static char[] toCharValue(final StringBuffer string) {

        if (CHAR_CODED_STRING_BUFFER) {

            return getCharValue(string);
        }

        final byte[] byteValue = getByteValue(string);

        if (isUtf16Coded(string)) {

            return utf16BytesToChars(byteValue);

        } else {

            return latin1BytesToChars(byteValue);
        }
    }

    private static char[] latin1BytesToChars(final byte[] byteValue) {

        if (byteValue != null) {

            final char[] charValue = new char[byteValue.length];

            for (int index = 0; index < charValue.length; index++) {

                charValue[index] = StringUtils.getLatin1Char(byteValue, index);
            }

            return charValue;
        }

        return null;
    }

    private static char[] utf16BytesToChars(final byte[] byteValue) {

        if (byteValue != null) {

            final char[] charValue = new char[byteValue.length / 2];

            for (int index = 0; index < charValue.length; index++) {

                charValue[index] = StringUtils.getUtf16Char(byteValue, index);
            }

            return charValue;
        }

        return null;
    }

    /** Returns the given {@code StringBuilder} value at field {@link
     * #STRING_BUILDER_VALUE_OFFSET} as {@code char[]} in any environment, i.e.
     * LATIN1 and/or UTF16 encoding, or {@code null} if the given
     * {@code java.lang.StringBuilder} is {@code null}. If no value object field
     * is present, it raises a fatal VM error.
     *
     * @see #STRING_BUILDER_VALUE_OFFSET
     *
     * @param string the {@code java.lang.StringBuilder} whose value is returned.
     *
     * @return the value of given {@code StringBuilder}s {@code char[]} value. */
    public static char[] toCharValue(final StringBuilder string) {

        if (CHAR_CODED_STRING_BUILDER) {

            return getCharValue(string);
        }

        final byte[] byteValue = getByteValue(string);

        if (isUtf16Coded(string)) {

            return utf16BytesToChars(byteValue);

        } else {

            return latin1BytesToChars(byteValue);
        }
    }

    /** Returns {@code true} if given {@code String} is LATIN1 coded,
     * {@code false} otherwise. */
    public static boolean isLatin1Coded(final String string) {

        final long offset = STRING_CODER_OFFSET;

        return offset >= 0 && string != null ?
                UnsafeUtils.getByte(string, offset) == LATIN1_CODED : false;
    }

    /** Returns {@code true} if given {@code StringBuilder} is LATIN1 coded,
     * {@code false} otherwise. */
    public static boolean isLatin1Coded(final StringBuilder string) {

        final long offset = STRING_BUILDER_CODER_OFFSET;

        return offset >= 0 && string != null ?
                UnsafeUtils.getByte(string, offset) == LATIN1_CODED : false;
    }

    /** Returns {@code true} if given {@code StringBuffer} is LATIN1 coded,
     * {@code false} otherwise. */
    public static boolean isLatin1Coded(final StringBuffer string) {

        final long offset = STRING_BUFFER_CODER_OFFSET;

        return offset >= 0 && string != null ?
                UnsafeUtils.getByte(string, offset) == LATIN1_CODED : false;
    }

    /** Returns {@code true} if given {@code String} is UTF16 coded,
     * {@code false} otherwise. */
    public static boolean isUtf16Coded(final String string) {

        final long offset = STRING_CODER_OFFSET;

        return offset >= 0 && string != null ?
                UnsafeUtils.getByte(string, offset) == UTF16_CODED : false;
    }

    /** Returns {@code true} if given {@code StringBuilder} is UTF16 coded,
     * {@code false} otherwise. */
    public static boolean isUtf16Coded(final StringBuilder string) {

        final long offset = STRING_BUILDER_CODER_OFFSET;

        return offset >= 0 && string != null ?
                UnsafeUtils.getByte(string, offset) == UTF16_CODED : false;
    }

    /** Returns {@code true} if given {@code StringBuffer} is UTF16 coded,
     * {@code false} otherwise. */
    public static boolean isUtf16Coded(final StringBuffer string) {

        final long offset = STRING_BUFFER_CODER_OFFSET;

        return offset >= 0 && string != null ?
                UnsafeUtils.getByte(string, offset) == UTF16_CODED : false;
    }

    /** Returns {@code true} if given {@code int} code point fits in LATIN1,
     * or {@code false} otherwise. */
    public static boolean isLatin1Coded(final int codePoint) {

        return (codePoint >>> 8) == 0;
    }

    /** Reports a string access failure and throws an {@link InternalError}. */
    private static InternalError failAccess() {

        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("string access error");

        throw new InternalError("string access error");
    }

    /** Creates a string from {@code count} characters of the given
     * {@code char[]} starting at {@code offset}.
     *
     * @param value the character buffer.
     * @param offset the offset index into the character buffer.
     * @param count the number of characters to read.
     *
     * @return the created string. */
    public static String newString(final char[] value, final int offset, final int count) {

        if (value == null || offset < 0 || count < 0 ||
                offset > value.length || offset + count > value.length)
            failAccess();

        return new String(value, offset, count);
    }

    /** Creates a string decoding {@code count} LATIN1 bytes of the given
     * {@code byte[]} starting at {@code offset}.
     *
     * @param value the character buffer.
     * @param offset the offset index into the byte-array.
     * @param count the byte-array length to read characters.
     *
     * @return the created string. */
    public static String newLatin1String(final byte[] value, final int offset, final int count) {

        if (value == null || offset < 0 || count < 0 ||
                offset > value.length || offset + count > value.length)
            failAccess();

        try {

            return new String(value, offset, count, ISO_LATIN1_CHARSET_NAME);

        } catch (final UnsupportedEncodingException uee) {

            throw failAccess();
        }
    }

    /** Creates a string from {@code length} UTF16 characters of the given
     * {@code byte[]} starting at character {@code offset}. If UTF16 string
     * allocation is enabled the string is allocated directly as UTF16 coded.
     *
     * @param value the character buffer.
     * @param offset the character offset into the byte-array.
     * @param length the number of characters to read.
     *
     * @return the created string. */
    public static String newUtf16String(final byte[] value, final int offset, final int length) {

        final int byteOffset = offset << 1;
        final int byteLength = length << 1;

        if (value == null || offset < 0 || length < 0 ||
                byteOffset + byteLength > value.length)
            failAccess();

        if (ALLOC_UTF16_STRINGS) {

            return allocUtf16String(value, byteOffset, byteLength);
        }

        try {

            return new String(value, byteOffset, byteLength, UTF16_CHARSET_NAME);

        } catch (final UnsupportedEncodingException uee) {

            throw failAccess();
        }
    }

    /** Allocates a UTF16 coded string whose value is the given byte range,
     * sharing the given array when the range covers it entirely. */
    private static String allocUtf16String(byte[] value, final int byteOffset, final int byteLength) {

        if (!CHAR_CODED_STRING &&
                STRING_VALUE_OFFSET > 0 &&
                STRING_CODER_OFFSET > 0) {

            if (!(byteOffset == 0 && byteLength == value.length)) {

                final byte[] newValue = new byte[byteLength];

                System.arraycopy(value, byteOffset, newValue, 0, byteLength);

                value = newValue;
            }

            final String newString = (String)UnsafeUtils.allocateInstance(String.class);

            UnsafeUtils.putObject(newString, STRING_VALUE_OFFSET, value);
            UnsafeUtils.putByte(newString, STRING_CODER_OFFSET, UTF16_CODED);

            return newString;
        }

        throw failAccess();
    }

    /** Joins the string forms of the given non-null, non-empty values delimiting with {@code delimiter}. */
    public static <T> String joinNoEmptyValues(final T[] values, final String delimiter) {

        final StringBuilder builder = new StringBuilder();
        String realDelimiter = "";

        for (final Object value : values) {

            if (value != null) {

                final String toString = value.toString();

                if (toString.length() != 0) {

                    builder.
                    append(realDelimiter).
                    append(toString);

                    realDelimiter = delimiter;
                }
            }
        }

        return builder.toString();
    }

    /** Joins the given char sequences delimiting with {@code delimiter}. */
    public static String join(final CharSequence delimiter, final CharSequence[] tokens) {

        if (delimiter == null) {

            throw new NullPointerException();
        }

        final StringBuilder builder = new StringBuilder();

        boolean first = true;

        for (final CharSequence token: tokens) {

            if (!first) {

                builder.append(delimiter);
            }

            first = false;
            builder.append(token);
        }

        return builder.toString();
    }

    /** Joins the given target strings delimiting with given delimiter string. */
    public static <T> String join(final T[] target, final String delimiter) {

        final StringBuilder builder = new StringBuilder();

        for (final Object object: target) {

            builder.
            append(delimiter).
            append(object != null ? object.toString() : "");
        }

        if (builder.length() > 0) {

            builder.delete(0, delimiter.length());
        }

        return builder.toString();
    }

    /** Joins the given target strings delimiting with {@code ' '}. */
    public static <T> String join(final T[] target) {

        return join(target, " ");
    }

    /** Joins the given target objects collection delimiting with given delimiter string. */
    public static String join(final Collection<?> target, final String delimiter) {

        return join(target.toArray(), delimiter);
    }

    /** Joins the given target objects collection delimiting with {@code ' '}. */
    public static String join(final Collection<?> target) {

        return join(target, " ");
    }

    /** Joins the given target objects map with given delimiter strings. */
    public static String join(final Map<?, ?> target, final String delimiter, final String separator) {

        final StringBuilder builder = new StringBuilder();

        for (final Map.Entry<?, ?> entry: target.entrySet()) {

            builder.
            append(delimiter).
            append(entry.getKey()).
            append(separator).
            append(entry.getValue());
        }

        if (builder.length() > 0) {

            builder.delete(0, delimiter.length());
        }

        return builder.toString();
    }

    /**
     * See if a string is an unsigned integer.
     * Unsigned means that it doesn't handle negative integers.
     */
    public static boolean isUnsignedInteger(final String str) {
        return containsIntegersFrom(str, 0);
    }

    public static boolean isSignedInteger(final String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        final char firstChar = str.charAt(0);
        if (firstChar == '-' || firstChar == '+') {
            if (str.length() == 1) {
                return false;
            } else {
                return containsIntegersFrom(str, 1);
            }
        } else {
            return containsIntegersFrom(str, 0);
        }
    }

    private static boolean containsIntegersFrom(final String str, final int offset) {
        final int length = str.length();
        
        for (int i = offset; i < length; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }

    public static boolean isNullOrEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isControlChar(final char character) {
        return (character == '\r'
                || character == '\f'
                || character == '\n'
                || character == '\t');
    }

    public static boolean isWhitespace(final char character) {
        return (character == '\u0020' // Space
                || character == '\r' // Carriage return
                || character == '\f' // Form feed
                || character == '\n' // Newline (line feed)
                || character == '\t' // Horizontal tab
                || character == '\u000B'); // Vertical tab
        
    }

    public static boolean isNewLine(final char character) {
        return character == '\r' || character == '\n';
    }
    
    public static String trimCharacter(final String string, final char c) {
        if (string != null && string.length() != 0) {
            int start = 0;
            int last = string.length();
            while (start < last) {
                if (string.charAt(start) == c) {
                    start++;
                } else if (string.charAt(last - 1) == c) {
                    last--;
                } else {
                    break;
                }
            }
            return string.substring(start, last);
        }
        
        return string;
    }
    
    /**
     * Trims the supplied suffix character from the end of the text.
     * 
     * @param text The text
     * @param c The suffix character
     * @return The trimmed string, if the string is blank or doesn't have a trailing occurrence
     *  of the supplied character, then the original string. Empty strings are considered blank.
     */
    public static String trimSuffixCharacter(final String text, final char c) {
        if (isBlank(text)) {
            return text;
        }
        
        int countChars = 0;
        final int length = text.length();
        
        while (countChars < length && text.charAt(length - 1 - countChars) == c) {
            countChars++;
        }
        
        if (countChars == 0) {
            return text;
        } else {
            return text.substring(0, length - countChars);
        }
    }
    
    public static List<String> csvToList(final String csv) {
        final List<String> result = new ArrayList<>();
        
        for (final String withSpaces : csv.split(",")) {
            result.add(withSpaces.trim());
        }
        
        return result;
    }
    
    public static List<String> surroundEach(final Collection<?> objs, final String surroundingString) {
        final List<String> objList = new ArrayList<>(objs.size());
        for (final Object obj : objs) {
            objList.add(surroundingString + obj + surroundingString);
        }
        
        return objList;
    }
    
    /**
     * An enhanced version of {@link Boolean#parseBoolean(String)}
     * which throws an {@link IllegalArgumentException} if the string is
     * neither "true" nor "false" (case insensitive).
     */
    public static boolean toBoolean(final String str) throws IllegalArgumentException {
        if ("true".equalsIgnoreCase(str)) {
            return true;
        } else if ("false".equalsIgnoreCase(str)) {
            return false;
        } else {
            throw new IllegalArgumentException("Argument is neither true or false");
        }
    }
    
    /**
     * Checks if the character sequence only contains whitespace characters.
     * Note: This method differs from {@link #isNullOrEmpty(CharSequence)} in that
     * it also returns true for sequences made only of whitespace.
     * 
     * @param value The value to check for blank characters
     * @return true if the value is null, empty or all its characters are whitespace.
     */
    public static boolean isBlank(final CharSequence value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return true;
        }
        
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Finds the first letter or digit character in the text.
     * 
     * @param text The text to search
     * @param offset Offset to start searching
     * @return The index of the first instance, otherwise -1
     */
    public static int indexOfFirstLetterOrDigit(final String text, final int offset) {
        final int length = text.length();
        
        for (int i = offset; i < length; i++) {
            final char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Converts each string to lower case in place, using the default locale.
     *
     * @param strings the strings to convert to lower case
     * @see String#toLowerCase()
     */
    public static void toLowerCase(final String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = strings[i].toLowerCase();
        }
    }
    
    /**
     * Splits the target at every occurrence of the delimiter that is not
     * escaped by an odd number of preceding {@code \} characters. In each
     * part {@code \\} becomes {@code \} and an escaped delimiter becomes the
     * delimiter. Trailing empty parts are kept.
     *
     * @param target the string to split.
     * @param delimiter the delimiter, which must not be {@code \}.
     * @return the elements of {@code target} delimited by occurrences of
     * {@code delimiter}.
     */
    public static String [] split(final String target, final char delimiter) {
        
        if (delimiter == ESCAPE_CHARACTER) {
            throw new IllegalArgumentException("Only a single character is supported as delimiter that's not '\\'");
        }
        
        int start = 0;
        int end = 0;
        
        final ArrayList<String> splits = new ArrayList<>();
        
        do {
            end = target.indexOf(delimiter, end);
            
            if (end == -1) {
                end = target.length();
            } else if (isCharEscapedAtIndex(target, end)) {
                end++;
                continue;
            }
            
            splits.
            add(target.
                    substring(start, end).
                    replace(ESCAPED_ESCAPE_CHARACTER, ESCAPE_CHARACTER_STRING).
                    replace(ESCAPE_CHARACTER_STRING + delimiter, String.valueOf(delimiter)));
            
            end++;
            start = end;
            
        } while (end <= target.length());
        
        return splits.toArray(new String [0]);
    }
    
    /**
     * Returns true if the character at the given index is preceded by an odd
     * number of escape characters.
     */
    static boolean isCharEscapedAtIndex(final String word, final int index) {
        return countEscapeCharactersFromIndexBackwards(word, index)%2 == 1;
    }
    
    private static int countEscapeCharactersFromIndexBackwards(final String word, int index) {
        int count = 0;
        
        while (--index >= 0 && word.charAt(index) == ESCAPE_CHARACTER) {
            count++;
        }
        
        return count;
    }
    
    /**
     * Method to check if given string contains control chars.
     *
     * @return {@code true} when give string contains cntrl characters {@code false} otherwise.
     */
    public static boolean containsCntrlCharacters(final String str) {
        if (str == null) {
            return false;
        }
        
        for (int i = 0, length = str.length(); i < length; i++) {
            if (CharacterUtils.isCntrl(str.charAt(i))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Method replaces the cntrl characters in given string with given character.
     * @param str            Input value
     * @param replaceWithChar Character which should replace the cntrl in give string.
     * @return               Give string with out cntrl characters (replaced with given character)
     * if there are no cntrl characters string identical to input value will be returned.
     */
    public static String replaceCntrlCharacters(final String str, final char replaceWithChar) {
        if (str == null) {
            return str;
        }
        
        final char [] content = str.toCharArray();
        
        for (int i = 0, length = content.length; i < length; i++) {
            if (CharacterUtils.isCntrl(content[i])) {
                content[i] = replaceWithChar;
            }
        }
        
        return new String(content);
    }
    
    /**
     * Replaces the whitespaces with single whitespace. Examples:
     *
     * a   b c      --> a b c
     * a   b\nc      --> a b c
     * a   b\r   c --> a b c
     * a   b\f   c --> a b c
     */
    public static String replaceWhitespacesWithSingleSpace(final String value) {
        return value.replaceAll("[\\t\\n\\r\\s]+", " ");
    }
}
