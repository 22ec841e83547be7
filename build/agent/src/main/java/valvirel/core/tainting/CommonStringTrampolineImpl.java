/*
 * Wraps the JDK string operations so that a result keeps the per-character TaintData of the
 * strings it came from, as tracked by TaintBackend. Untainted input goes straight to the plain
 * String method. For tainted input the result is either built by the JDK and then given a slice of
 * the source's taint array (case changes, substring, concat), or rebuilt on the raw backing array
 * in the char, Latin-1 or UTF-16 layout that StringUtils reports, with the taint slots of changed
 * characters cleared (replace of a char, trim). Regex calls whose pattern is one literal character
 * are run as plain search-and-append; other patterns go to Pattern. Conversions to char and byte
 * arrays attach taint arrays to the arrays, and the range copies also write into the snapshot held
 * by ObjectHeaderTraceCache.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.utils.StringCharsetUtils;
import valvirel.core.utils.StringUtils;

/**
 * Implementation of {@link FastStringTrampoline} that carries taint data of {@link String} objects over to the
 * results of the string operations.
 */
public class CommonStringTrampolineImpl extends FastStringTrampoline {

    /**
     * When the backend returned by getImpl() is a TestStringTrampolineImpl, this new instance is
     * passed to its test method; for any other backend the constructor does nothing.
     */
    public CommonStringTrampolineImpl() {
        if(getImpl() instanceof TestStringTrampolineImpl) {
            ((TestStringTrampolineImpl) getImpl()).test(this);
        }
    }


    /**
     * Converts the string to bytes using the given {@link Charset}.
     */
    @Override
    protected byte[] RI_getBytes(String string, Object charset) {
        // The charset arrives as Object and is cast, so a caller passing anything other than a
        // Charset gets a ClassCastException here.
        return getBytes(string, (Charset) charset);
    }

    /**
     * Does the same stuff as {@link CommonStringTrampolineImpl#RI_getBytes(String, Object)}.
     */
    public static byte[] getBytes(String string, Object charset) {
        // Only encodes through StringCharsetUtils and attaches no taint; getBytesImpl(String,
        // Object) adds the taint afterwards.
        return StringCharsetUtils.getBytes(string, (Charset) charset);
    }


    /**
     * An untainted string takes the plain JDK call; a tainted one goes through toLowerCaseCommon,
     * which tries to keep the taint per index.
     */
    @Override
    protected String toLowerCaseImpl(String string) {
        if (TaintBackend.isNotTainted(string)) {
            return string.toLowerCase();
        }
        return toLowerCaseCommon(string);
    }

    @Override
    protected String toUpperCaseImpl(String string) {
        if (TaintBackend.isNotTainted(string)) {
            return string.toUpperCase();
        } else {
            return toUpperCaseCommon(string);
        }
    }


    /**
     * Implementation of {@link String#toLowerCase(Locale)}.
     */
    @Override
    protected String toLowerCaseImpl(String string, Object localeObject) {
        // A null locale is sent to the plain call, which throws before any taint work is done.
        Locale locale = (Locale) localeObject;
        if (TaintBackend.isNotTainted(string) || locale == null) {
            return string.toLowerCase(locale);
        } else {
            return toLowerCaseCommon(string, locale);
        }
    }

    /**
     * Implementation of {@link String#toUpperCase(Locale)}.
     */
    @Override
    protected String toUpperCaseImpl(String string, Object localeObject) {
        Locale locale = (Locale) localeObject;
        if (TaintBackend.isNotTainted(string) || locale == null) {
            return string.toUpperCase(locale);
        } else {
            return toUpperCaseCommon(string, locale);
        }
    }


    /**
     * Used by {@link CommonStringTrampolineImpl#toLowerCaseImpl(String, Object)}.
     */
    private static String toLowerCaseCommon(String string, Locale locale) {
        // Taint can only be kept index for index when case mapping leaves the length unchanged;
        // when the length changes, the result is returned without taint.
        String result = string.toLowerCase(locale);

        int stringLength = string.length();
        int resultLength = result.length();

        // Example: "straße".toUpperCase() gives "STRASSE", 6 chars becoming 7, so no taint is
        // copied. "abc" to "ABC" keeps its length, so all 3 taint slots are copied. An empty
        // string skips the copy.
        if (stringLength == resultLength) {
            if (stringLength > 0) {
                copy(string, 0, stringLength, result);
            }
            return result;
        }
        return result;
    }

    /**
     * Used by {@link CommonStringTrampolineImpl#toUpperCaseImpl(String, Object)}.
     */
    private static String toUpperCaseCommon(String string, Locale locale) {
        String result = string.toUpperCase(locale);

        int stringLength = string.length();
        int resultLength = result.length();

        if (stringLength == resultLength) {
            if (stringLength > 0) {
                copy(string, 0, stringLength, result);
            }
            return result;
        }
        return result;
    }

    /**
     * Used by {@link CommonStringTrampolineImpl#toLowerCaseImpl(String)}.
     */
    private static String toLowerCaseCommon(String string) {
        // Same rule as the locale overload, but using the default locale of the JVM.
        String result = string.toLowerCase();

        int stringLength = string.length();
        int resultLength = result.length();

        if (stringLength == resultLength) {
            if (stringLength > 0) {
                copy(string, 0, stringLength, result);
            }
            return result;
        }
        return result;
    }

    /**
     * Used by {@link CommonStringTrampolineImpl#toUpperCaseImpl(String)}.
     */
    private static String toUpperCaseCommon(String string) {
        String result = string.toUpperCase();

        int stringLength = string.length();
        int resultLength = result.length();

        if (stringLength == resultLength) {
            if (stringLength > 0) {
                copy(string, 0, stringLength, result);
            }
            return result;
        }
        return result;
    }


    /**
     * Implementation of {@link String#replace(CharSequence, CharSequence)}.
     */
    @Override
    protected final String replace_CharSequenceImpl(String string, CharSequence target, CharSequence replacement) {
        // With any null argument, String.replace throws, so the plain call is left to do that.
        if (string == null || target == null || replacement == null) {
            // no taint handling for a call that throws
            return string.replace(target, replacement);
        } else {
            // The dispatch compares exact classes, so a subclass of StringBuilder or StringBuffer,
            // or any other CharSequence, falls to the Pattern path below.
            Class clazz = replacement.getClass();
            if (TaintBackend.STRING_CLASS == clazz) {
                return replace_StringImpl(string, target, (String) replacement);
            } else if (TaintBackend.STRING_BUILDER_CLASS == clazz) {
                return replace_StringBuilderImpl(string, target, (StringBuilder) replacement);
            } else if (TaintBackend.STRING_BUFFER_CLASS == clazz) {
                return replace_StringBufferImpl(string, target, (StringBuffer) replacement);
            } else {
                // LITERAL and quoteReplacement make Pattern act like String.replace, with no regex
                // or group syntax; this path attaches no taint itself.
                String result = Pattern.compile(target.toString(), Pattern.LITERAL).matcher(string).replaceAll(Matcher.quoteReplacement(
                        replacement.toString()));
                return result;
            }
        }
    }

    /**
     * Implementation of {@link String#replace(CharSequence, CharSequence)}.
     */
    @Override
    protected final String replace_StringImpl(String string, CharSequence target, String replacement) {
        if (string != null && target != null && replacement != null) {
            int count = string.length();
            String ts = target.toString();
            // When the target does not occur, the same instance is returned, which keeps its taint
            // unchanged.
            int index = string.indexOf(ts, 0);
            if (index == -1) {
                return string;
            }
            String rs = replacement;
            // An empty target matches before every char and at the end. Example: "abc" with "-"
            // gives "-a-b-c-". indexOf("") is 0, so the check above never returns early in this
            // case.
            if ("".equals(ts)) {
                // Exact size of the result: count chars plus one replacement at each of the count
                // + 1 gaps; for "abc" and "-" that is 3 + 1 * 4 = 7.
                StringBuilder buffer = new StringBuilder(count + rs.length() * (count + 1));
                FastStringBuilderTrampoline.append_String(buffer, rs);
                for (int i = 0; i < count; i++) {
                    FastStringBuilderTrampoline.append_String(buffer, string, i, i + 1);
                    FastStringBuilderTrampoline.append_String(buffer, rs);
                }
                return FastStringBuilderTrampoline.toString(buffer);
            } else {
                // Only an initial capacity; the builder grows if there are several matches or the
                // replacement is long.
                StringBuilder buffer = new StringBuilder(count + rs.length());
                int tl = target.length();
                int tail = 0;
                // Each pass appends the text from tail up to the match, then the replacement, and
                // moves tail past the match. Example: "a.b.c", "." to "--": appends "a", "--",
                // tail 2; "b", "--", tail 4; then the rest "c", giving "a--b--c".
                do {
                    FastStringBuilderTrampoline.append_String(buffer, string, tail, index);
                    FastStringBuilderTrampoline.append_String(buffer, rs);
                    tail = index + tl;
                } while ((index = string.indexOf(ts, tail)) != -1);
                FastStringBuilderTrampoline.append_String(buffer, string, tail, count);
                return FastStringBuilderTrampoline.toString(buffer);
            }
        } else {
            // no taint handling for a call that throws
            return string.replace(target, replacement);
        }
    }

    /**
     * Implementation of {@link String#replace(CharSequence, CharSequence)}.
     */
    @Override
    protected final String replace_StringBuilderImpl(String string, CharSequence target, StringBuilder replacement) {
        // Goes straight to String.replace; no taint handling is done for a StringBuilder
        // replacement.
        return string.replace(target, replacement);
    }

    /**
     * Implementation of {@link String#replace(CharSequence, CharSequence)}.
     */
    @Override
    protected final String replace_StringBufferImpl(String string, CharSequence target, StringBuffer replacement) {
        return string.replace(target, replacement);
    }


    /**
     * Implementation of {@link String#substring(int)}
     */
    @Override
    protected final String substringImpl(String string, int beginIndex) {
        // The result's taint is the slice of the source's taint starting at beginIndex. Example:
        // "hello".substring(2) is "llo", so slots 2..4 are copied into a 3-slot array.
        String result = string.substring(beginIndex);
        int resultLength = result.length();
        if (resultLength > 0) {
            copy(string, beginIndex, resultLength, result);
        }
        return result;
    }

    /**
     * Implementation of {@link String#substring(int, int)}.
     */
    @Override
    protected final String substringImpl(String string, int beginIndex, int endIndex) {
        String result = string.substring(beginIndex, endIndex);
        // String.substring has already thrown for bad indices, so endIndex - beginIndex is never
        // negative here, and an empty result copies nothing.
        int resultLength = endIndex - beginIndex;
        if (resultLength > 0) {
            copy(string, beginIndex, resultLength, result);
        }
        return result;
    }

    /**
     * Implementation of {@link String#subSequence(int, int)}.
     */
    @Override
    protected final CharSequence subSequenceImpl(String string, int beginIndex, int endIndex) {
        // String.subSequence returns a String, so the cast holds; the taint slice is taken just as
        // in substringImpl.
        String result = (String) string.subSequence(beginIndex, endIndex);
        int resultLength = endIndex - beginIndex;
        if (resultLength > 0) {
            copy(string, beginIndex, resultLength, result);
        }
        return result;
    }


    /**
     * Implementation of {@link String#concat(String)}.
     */
    @Override
    protected final String concatImpl(String string, String suffix) {
        // An empty result (both parts empty) skips all taint work.
        String result = string.concat(suffix);
        int length;
        if ((length = result.length()) > 0) {
            TaintData[] lowerCopy = TaintBackend.getTaintData(string);
            TaintData[] upperCopy = TaintBackend.getTaintData(suffix);
            // Taint is attached only if at least one part is tainted; otherwise the result is left
            // untainted.
            if (lowerCopy != null || upperCopy != null) {
                // The new array has one slot per char of the result and starts from the prefix's
                // taint at index 0.
                TaintData[] newCopy = TaintBackend.copyOf(lowerCopy, 0, length);
                if (upperCopy != null) {
                    // The suffix's taint is placed right after the prefix. Example: "ab" + "cd"
                    // copies the suffix's slots 0..1 into slots 2..3.
                    TaintBackend.copy(upperCopy, 0, newCopy, string.length(), suffix.length(), length);
                }
                TaintBackend.setTaintDataDeprecated(result, newCopy);
            }
        }
        return result;
    }


// regex related methods

    /**
     * Returns the literal string a simple regular expression stands for: a single non-meta character, or an escaped
     * character that is neither an ASCII letter nor a digit. A <code>null</code> or empty expression is returned as
     * it is; for any other expression <code>null</code> is returned.
     *
     * @param expression the expression to retrieve a corresponding literal expression from
     * @return the literal string, or <code>null</code> if the expression is no simple literal
     */
    private static String makeLiteralRegex(String expression) {
        // Returns null for any input it cannot prove literal, which sends callers to the Pattern
        // path.
        if (expression == null) {
            return expression;
        }
        int length = expression.length();
        if (length == 0) {
            return expression;
        }
        char char0 = expression.charAt(0);
        if (length == 1) {
            // These are the chars that are special at the start of a regex; any other single char
            // matches only itself.
            if (".$|()[{^?*+\\".indexOf(char0) == -1) {
                // A lone surrogate is never treated as literal, since a half code point could
                // match differently under Pattern.
                if (char0 < Character.MIN_HIGH_SURROGATE || char0 > Character.MAX_LOW_SURROGATE) {
                    return expression; // single character, a literal string
                }
            }
        } else if (length == 2) {
            if (char0 == '\\') {
                char char1 = expression.charAt(1);
                // An escaped digit or ASCII letter has regex meaning (a back reference or a class
                // such as \d or \w), so only other escaped chars count as literal.
                if (char1 > '9' || '0' > char1) { // not a digit
                    if (char1 > 'z' || 'a' > char1) { // not a lower case ascii letter
                        if (char1 > 'Z' || 'A' > char1) { // not an upper case ascii letter
                            if (char1 < Character.MIN_HIGH_SURROGATE || char1 > Character.MAX_LOW_SURROGATE) {
                                // Example: the two-char pattern \. gives ".", so a dot is searched
                                // for as plain text.
                                return substring(expression, 1);
                            }
                        }
                    }
                }
            }
        }
        return null; // either a regex or a more complex literal string
    }

    /**
     * In a Matcher replacement, '\\' escapes and '$' names a group; without either the text is
     * inserted unchanged, so a plain insert gives the same result.
     */
    private static boolean isLiteralReplacement(String replacement) {
        if (replacement.indexOf('\\') < 0 && replacement.indexOf('$') < 0) {
            return true;
        }
        return false;
    }


    /**
     * Implementation of {@link String#replace(char, char)}. The taint data of replaced characters is cleared.
     */
    @Override
    protected final String replaceImpl(String string, char oldChar, char newChar) {
        TaintData[] copyFrom;
        // Only a non-null tainted string gets hand-rolled replacing; everything else, including
        // the throwing null case, uses String.replace.
        if (string != null && (copyFrom = TaintBackend.getTaintData(string)) != null) {
            // Replacing a char by itself, or a char that does not occur, returns the same instance
            // with its taint.
            if (oldChar != newChar) {
                int firstIndex = string.indexOf(oldChar, 0);
                if (firstIndex != -1) {
                    // StringUtils.CHAR_CODED_STRING says whether strings are backed by char[] or
                    // by byte[] with a coder, which picks the way the backing array is rewritten.
                    if (StringUtils.CHAR_CODED_STRING) {
                        return replaceImplChar(copyFrom, string, oldChar, newChar, firstIndex);
                    } else {
                        return replaceImplByte(copyFrom, string, oldChar, newChar, firstIndex);
                    }
                }
            }
            return string;
        } else {
            return string.replace(oldChar, newChar);
        }
    }

    /**
     * Does the same stuff as {@link CommonStringTrampolineImpl#replaceImplChar(TaintData[], String, char, char, int)},
     * but for byte based strings.
     */
    private static String replaceImplByte(TaintData[] copyFrom, String string, char oldChar, char newChar, int
            firstIndex) {

        // Chooses the byte layout of the result: a Latin-1 string with a Latin-1 newChar stays
        // Latin-1; a Latin-1 string receiving a wider char is inflated first; a string already in
        // UTF-16 stays UTF-16.
        boolean latin1Coded = StringUtils.isLatin1Coded(string);

        if (StringUtils.isLatin1Coded(newChar)) {
            if (latin1Coded) {
                return replaceImplLatin1(copyFrom, string, oldChar, newChar, firstIndex);
            }
        } else {
            // the latin1 coded original string must get inflated
            if (latin1Coded) {
                // Only the string is replaced; copyFrom is still indexed by char position, and
                // inflating does not move chars, so it still lines up.
                string = StringUtils.inflate(string);
            }
        }
        return replaceImplUtf16(copyFrom, string, oldChar, newChar, firstIndex);
    }

    /**
     * Rewrites a copy of the Latin-1 bytes in place: one byte per char, starting at the string's
     * offset in its backing array.
     */
    private static String replaceImplLatin1(TaintData[] copyFrom, String string, char oldChar, char newChar, int
            firstIndex) {
        int length = string.length();
        int offset = StringUtils.getOffset(string);
        byte[] buffer = new byte[length];
        System.arraycopy(StringUtils.getByteValue(string), offset, buffer, 0, length);
        TaintData[] newCopy = TaintBackend.copyOf(copyFrom, 0, length);
        do {
            StringUtils.putLatin1Char(buffer, firstIndex, newChar);
            // A replaced char no longer comes from the tainted input, so its taint slot is cleared
            // while all other slots keep the copied taint.
            newCopy[firstIndex] = null;
        } while ((firstIndex = string.indexOf(oldChar, firstIndex + 1)) != -1);
        return newLatin1String(buffer, 0, length, newCopy);
    }

    private static String replaceImplUtf16(TaintData[] copyFrom, String string, char oldChar, char newChar, int
            firstIndex) {
        int length = string.length();
        byte[] value = StringUtils.getByteValue(string);
        // Copies the whole backing array from index 0; chars are then written through putUtf16Char
        // at their char index.
        byte[] buffer = new byte[value.length];
        System.arraycopy(value, 0, buffer, 0, value.length);
        TaintData[] newCopy = TaintBackend.copyOf(copyFrom, 0, length);
        do {
            StringUtils.putUtf16Char(buffer, firstIndex, newChar);
            newCopy[firstIndex] = null;
        } while ((firstIndex = string.indexOf(oldChar, firstIndex + 1)) != -1);
        return newUtf16String(buffer, 0, length, newCopy);
    }

    /**
     * Does the same stuff as {@link CommonStringTrampolineImpl#replaceImpl(String, char, char)} for char based
     * strings.
     */
    private static String replaceImplChar(TaintData[] copyFrom, String string, char oldChar, char newChar, int index) {
        // The char-backed version: copies the string's chars from its offset, swaps each
        // occurrence, and clears the matching taint slot. Example: "a-b-c" replacing '-' by '+'
        // clears slots 1 and 3.
        int length = string.length();
        final int offset = StringUtils.getOffset(string);
        char[] buffer = new char[length];
        System.arraycopy(StringUtils.getCharValue(string), offset, buffer, 0, length);
        TaintData[] newCopy;
        newCopy = TaintBackend.copyOf(copyFrom, 0, length);
        do {
            buffer[index] = newChar;
            newCopy[index] = null;
            index = string.indexOf(oldChar, index + 1);
        } while (index != -1);
        return newString(buffer, 0, length, newCopy);
    }


    /**
     * Implementation of {@link String#replaceFirst(String, String)}.
     */
    @Override
    protected final String replaceFirstImpl(String string, String regex, String replacement) {
        // Null arguments go to String.replaceFirst at the end, which throws on them.
        if (regex != null && replacement != null) {
            String literalString;
            // Only a literal one-char pattern with a literal replacement takes the fast path, so
            // no group or escape handling is needed.
            if ((literalString = makeLiteralRegex(regex)) != null && isLiteralReplacement(replacement)) {
                int index = string.indexOf(literalString, 0);
                if (index == -1) {
                    return string;
                }
                int length = string.length();
                // Exact size for one replacement; the found text is at least one char, so the
                // result is never longer than this.
                StringBuilder buffer = new StringBuilder(length + replacement.length());
                FastStringBuilderTrampoline.append_String(buffer, string, 0, index);
                FastStringBuilderTrampoline.append_String(buffer, replacement);
                // Example: "a.b.c" with pattern \. and "-" finds index 1, appends "a", "-", then
                // "b.c" from index 2, giving "a-b.c".
                FastStringBuilderTrampoline.append_String(buffer, string, index + literalString.length(), length);
                return FastStringBuilderTrampoline.toString(buffer);
            } else {
                // A real regex or a replacement with '\\' or '$' gets full Matcher semantics; this
                // path attaches no taint itself.
                return Pattern.compile(regex).matcher(string).replaceFirst(replacement);
            }
        } else {
            return string.replaceFirst(regex, replacement);
        }
    }

    /**
     * Implementation of {@link String#replaceAll(String, String)}.
     */
    @Override
    protected final String replaceAllImpl(String string, String regex, String replacement) {
        if (regex != null && replacement != null) {
            String literalString;
            if ((literalString = makeLiteralRegex(regex)) != null && isLiteralReplacement(replacement)) {
                // A literal pattern and replacement make replaceAll the same as a plain replace of
                // every occurrence, so the hand-built replace_StringImpl is reused.
                return replace_StringImpl(string, literalString, replacement);
            } else {
                return Pattern.compile(regex).matcher(string).replaceAll(replacement);
            }
        } else {
            return string.replaceAll(regex, replacement);
        }
    }


    /**
     * Implementation of {@link String#split(String, int)}.<br>
     * <br>
     * A regex of one literal character is split directly, collecting the parts in an {@link ArrayList}; any other
     * regex is handled by a {@link Pattern}.
     */
    @Override
    protected final String[] splitImpl(String data, String regex, int limit) {
        // Filled as a side effect of the condition below and then used as the split char.
        char ch = 0;
        // Only a non-null tainted string is split here; otherwise String.split does the work,
        // including throwing on null.
        if (data != null && regex != null && TaintBackend.getTaintData(data) != null) {
            // (ch - '0') | ('9' - ch) is negative exactly when one difference is negative, that is
            // when ch lies outside '0'..'9'. Example: '.' (46) gives -2, so not a digit; '5' gives
            // 5 | 4, not negative, so a digit. The same test rules out ASCII letters.
            if (((regex.length() == 1 && ".$|()[{^?*+\\".indexOf(ch = regex.charAt(0)) == -1) ||
                    (regex.length() == 2 && regex.charAt(0) == '\\' && (((ch = regex.charAt(1))-'0')|('9'-ch)) < 0 &&
                            ((ch-'a')|('z'-ch)) < 0 && ((ch-'A')|('Z'-ch)) < 0)) &&
                    (ch < Character.MIN_HIGH_SURROGATE || ch > Character.MAX_LOW_SURROGATE)) {
                // Fast path for a single literal character.
                int count = data.length();
                // off is the start of the next piece; it is still 0 after the loop only if no
                // separator was found.
                int off = 0;
                int next = 0;
                boolean limited = limit > 0;
                ArrayList<String> list = new ArrayList<>();
                while ((next = data.indexOf(ch, off)) != -1) {
                    // With a positive limit, at most limit - 1 cuts are made; the last piece keeps
                    // the rest of the string, separators included. Example: "a,b,," with limit 2
                    // gives "a" and "b,,".
                    if (!limited || list.size() < limit - 1) {
                        list.add(substring(data, off, next));
                        off = next + 1;
                    } else {// last one
                        list.add(substring(data, off, count));
                        off = count;
                        break;
                    }
                }
                // If no match was found, return the string itself.
                if (off == 0) {
                    // The one-element array holds the same instance, so its taint is kept.
                    return new String[] {data};
                }
                // Add remaining data, if limited size is not reached.
                if (!limited || list.size() < limit) {
                    // The text after the last separator becomes a piece, unless the limit branch
                    // already used it; that branch leaves list.size() equal to limit.
                    list.add(substring(data, off, count));
                }
                // With limit 0, trailing empty strings are dropped.
                int resultSize = list.size();
                // Example: "a,b,," with limit 0 collects "a", "b", "", ""; the two trailing empty
                // strings are dropped, leaving "a" and "b". A negative limit keeps them.
                if (limit == 0) {
                    while (resultSize > 0 && list.get(resultSize - 1).length() == 0) {
                        resultSize--;
                    }
                }
                String[] result = new String[resultSize];
                // Copies only the first resultSize pieces into the sized array.
                return list.subList(0, resultSize).toArray(result);
            }
            return Pattern.compile(regex).split(data, limit);
        } else {
            return data.split(regex, limit);
        }
    }


    /**
     * Implementation of {@link String#split(String)}.
     */
    @Override
    protected final String[] splitImpl(String string, String delimiter) {
        if (string != null && delimiter != null && TaintBackend.getTaintData(string) != null) {
            // Limit 0 matches String.split(String), which drops trailing empty strings.
            return split(string, delimiter, 0);
        } else {
            return string.split(delimiter);
        }
    }


    @Override
    protected final String trimImpl(String string) {
        TaintData[] copyFrom;
        // An untainted string is trimmed by the JDK; only a tainted one needs its taint slice
        // recomputed.
        if ((copyFrom = TaintBackend.getTaintData(string)) == null) {
            return string.trim();
        }
        if (StringUtils.CHAR_CODED_STRING) {
            return trimImplChar(string, copyFrom);
        } else {
            if (StringUtils.isLatin1Coded(string)) {
                return trimImplLatin1(string, copyFrom);
            } else {
                return trimImplUtf16(string, copyFrom);
            }
        }
    }

    /**
     * Trims a latin1 coded string.
     */
    private static String trimImplLatin1(String string, TaintData[] copyFrom) {
        // Works directly on the backing bytes, so start and end are array indices that include the
        // string's offset, not char indices.
        byte[] value = StringUtils.getByteValue(string);
        int offset = StringUtils.getOffset(string);
        int start = offset;
        int last = offset + string.length() - 1;
        int end = last;
        // Like String.trim, every char at or below ' ' counts as blank. Example: "  ab " with
        // offset 0 gives start 2 and end 3, so length 2.
        while (start <= end && StringUtils.getLatin1Char(value, start) <= ' ') {
            start++;
        }
        while (end >= start && StringUtils.getLatin1Char(value, end) <= ' ') {
            end--;
        }
        // Nothing was trimmed, so the same instance is returned with its taint.
        if (start == offset && end == last) {
            return string;
        } else {
            // An all-blank string ends with start one past end, so length is 0 and the result has
            // no taint array.
            int length = end - start + 1;
            TaintData[] newCopy = null;
            if (length > 0) {
                // start - offset turns the array index back into a char index in the taint array;
                // in the example above, slots 2..3.
                newCopy = TaintBackend.copyOf(copyFrom, start - offset, length);
            }
            return newLatin1String(value, start, length, newCopy);
        }
    }

    /**
     * Trims a UTF-16 coded string.
     */
    private static String trimImplUtf16(String string, TaintData[] copyFrom) {
        // The UTF-16 version of trimImplLatin1, reading two-byte chars with the same index rules.
        byte[] value = StringUtils.getByteValue(string);
        int offset = StringUtils.getOffset(string);
        int start = offset;
        int last = offset + string.length() - 1;
        int end = last;
        while (start <= end && StringUtils.getUtf16Char(value, start) <= ' ') {
            start++;
        }
        while (end >= start && StringUtils.getUtf16Char(value, end) <= ' ') {
            end--;
        }
        if (start == offset && end == last) {
            return string;
        } else {
            int length = end - start + 1;
            TaintData[] newCopy = null;
            if (length > 0) {
                newCopy = TaintBackend.copyOf(copyFrom, start - offset, length);
            }
            return newUtf16String(value, start, length, newCopy);
        }
    }

    /**
     * Trims a char based string.
     */
    private static String trimImplChar(String string, TaintData[] copyFrom) {
        // The char[] version of trimImplLatin1, with the same index rules.
        char[] value = StringUtils.getCharValue(string);
        int offset = StringUtils.getOffset(string);
        int start = offset;
        int last = offset + string.length() - 1;
        int end =  last;
        while (start <= end && value[start] <= ' ') {
            start++;
        }
        while (end >= start && value[end] <= ' ') {
            end--;
        }
        if (start == offset && end == last) {
            return string;
        } else {
            int length = end - start + 1;
            TaintData[] newCopy = null;
            if (length > 0) {
                newCopy = TaintBackend.copyOf(copyFrom, start - offset, length);
            }
            return newString(value, start, length, newCopy);
        }
    }


    /**
     * Gives copyTo the slice [copyFromOffset, copyFromOffset + copyFromLength) of the source's
     * taint; an untainted source leaves copyTo's taint as it is.
     */
    protected static void copy(String copyFrom, int copyFromOffset, int copyFromLength, String copyTo) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        if (copyFromData != null) {
            TaintBackend.setTaintDataDeprecated(copyTo, TaintBackend.copyOf(copyFromData, copyFromOffset, copyFromLength));
        }
    }

    /**
     * Same as the String overload, reading the taint of a StringBuilder.
     */
    protected static void copy(StringBuilder copyFrom, int copyFromOffset, int copyFromLength, String copyTo) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        if (copyFromData != null) {
            TaintBackend.setTaintDataDeprecated(copyTo, TaintBackend.copyOf(copyFromData, copyFromOffset, copyFromLength));
        }
    }

    /**
     * Same as the String overload, reading the taint of a StringBuffer.
     */
    protected static void copy(StringBuffer copyFrom, int copyFromOffset, int copyFromLength, String copyTo) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        if (copyFromData != null) {
            TaintBackend.setTaintDataDeprecated(copyTo, TaintBackend.copyOf(copyFromData, copyFromOffset, copyFromLength));
        }
    }
    /**
     * Builds the string from count chars at offset and attaches newCopy, which may be null for an
     * untainted result.
     */
    protected static String newString(char[] buffer, int offset, int count, TaintData[] newCopy) {
        String string = StringUtils.newString(buffer, offset, count);
        TaintBackend.setTaintDataDeprecated(string, newCopy);
        return string;
    }

    /**
     * Latin-1 byte version of newString.
     */
    protected static String newLatin1String(byte[] buffer, int offset, int count, TaintData[] newCopy) {
        String string = StringUtils.newLatin1String(buffer, offset, count);
        TaintBackend.setTaintDataDeprecated(string, newCopy);
        return string;
    }

    /**
     * UTF-16 byte version of newString.
     */
    protected static String newUtf16String(byte[] buffer, int offset, int count, TaintData[] newCopy) {
        String string = StringUtils.newUtf16String(buffer, offset, count);
        TaintBackend.setTaintDataDeprecated(string, newCopy);
        return string;
    }

    @Override
    protected char[] toCharArrayImpl(String str) {
        // The chars come from the JDK; only a tainted string gets a taint array attached to them.
        char[] result = str.toCharArray();
        if(TaintBackend.isTainted(str)) {
            result = taintToCharArray(str, result);
        }
        return result;
    }

    /**
     * Cloning gives the array its own taint array, so later changes to the array's taint do not
     * reach the string's.
     */
    protected static char[] taintToCharArray(String str, char[] result) {
        TaintData[] taintDataSourceStr = TaintBackend.getTaintData(str);

        // copy taint data
        TaintData[] taintDataNewStr = taintDataSourceStr.clone();

        // set data
        TaintBackend.setTaintData(result, taintDataNewStr);

        return result;
    }

    @Override
    protected byte[] getBytesImpl(String str) throws UnsupportedEncodingException {
        // Taint is added only for a tainted string, and only when the size rule in taintGetBytes
        // allows it.
        byte[] result = RI_getBytes(str);
        if(TaintBackend.isTainted(str)) {
            result = taintGetBytes(str, result);
        }
        return result;
    }

    protected static byte[] taintGetBytes(String str, byte[] result) {
        // taint data is only transferred when each character maps to one byte
        if(result.length == str.length()) {
            TaintData[] taintDataSourceStr = TaintBackend.getTaintData(str);
            // copy taint data
            TaintData[] taintDataNewStr = taintDataSourceStr.clone();
            // set data
            TaintBackend.setTaintData(result, taintDataNewStr);
        }
        return result;
    }

    @Override
    protected byte[] getBytesImpl(String str, String encoding) throws UnsupportedEncodingException {
        byte[] result = RI_getBytes(str, encoding);
        if(TaintBackend.isTainted(str)) {
            result = taintGetBytes(str, result);
        }
        return result;
    }

    @Override
    protected byte[] getBytesImpl(String str, Object charset) {
        byte[] result = RI_getBytes(str, charset);
        if(TaintBackend.isTainted(str)) {
            result = taintGetBytes(str, result);
        }
        return result;
    }

    @Override
    protected void getBytesImpl(String v, int off, int end, byte[] dst, int dstOffset) {
        // Looks up the taint and snapshot already held for dst, so an existing taint array is
        // updated in place.
        ObjectHeaderTraceCache.TraceInfo destInfo = ObjectHeaderTraceCache.getTraceInfo(dst);
        TaintData[] copyTo = null;
        byte[] snapshot = null;
        if (destInfo != null) {
            copyTo = destInfo.taintData;
            snapshot = (byte[]) destInfo.snapshot;

            // The snapshot gets the same bytes from v at dstOffset, so it matches this range; dst
            // itself is not written in this method.
            if (snapshot != null) {
                v.getBytes(off, end, snapshot, dstOffset);
            }
        }

        TaintData[] copyFrom = TaintBackend.getTaintData(v);
        int length = end - off;

        // An untainted source copied into an untainted array needs no taint work at all.
        if (copyFrom == null) {
            if (copyTo == null) {
                return;
            }

            // the copied range carries no taint, so clear the taint data of those indices
            Arrays.fill(copyTo, dstOffset, dstOffset + length, null);
        } else {
            if (copyTo == null) {
                // The first tainted copy into an array creates a taint array as long as the whole
                // array, so later copies can fill other ranges.
                copyTo = new TaintData[dst.length];
            }

            // Taint slots follow the chars. Example: off 2, end 5 and dstOffset 0 copy source
            // slots 2..4 into array slots 0..2.
            System.arraycopy(copyFrom, off, copyTo, dstOffset, length);
        }

        // set taint data
        TaintBackend.setTaintData(dst, copyTo, snapshot);
    }

    @Override
    protected void getCharsImpl(String v, int off, int end, char dst[], int dstOffset) {
        // The char[] version of getBytesImpl above, with the same snapshot and taint range rules.
        ObjectHeaderTraceCache.TraceInfo destInfo = ObjectHeaderTraceCache.getTraceInfo(dst);
        TaintData[] copyTo = null;
        char[] snapshot = null;
        if (destInfo != null) {
            copyTo = destInfo.taintData;
            snapshot = (char[]) destInfo.snapshot;

            if (snapshot != null) {
                v.getChars(off, end, snapshot, dstOffset);
            }
        }

        TaintData[] copyFrom = TaintBackend.getTaintData(v);
        int length = end - off;

        if (copyFrom == null) {
            if (copyTo == null) {
                return;
            }

            // the copied range carries no taint, so clear the taint data of those indices
            Arrays.fill(copyTo, dstOffset, dstOffset + length, null);
        } else {
            if (copyTo == null) {
                copyTo = new TaintData[dst.length];
            }

            System.arraycopy(copyFrom, off, copyTo, dstOffset, length);
        }

        // set taint data
        TaintBackend.setTaintData(dst, copyTo, snapshot);
    }

    @Override
    protected String valueOfImpl(char[] data, int offset, int count) {
        // The result is built tainted only when the array carries taint; newTaintedString receives
        // offset and count to pick the chars.
        TaintData[] taintData = TaintBackend.getTaintData(data);

        if(taintData != null) {
            return TaintBackend.newTaintedString(data, offset, count, taintData);
        }

        return new String(data, offset, count);
    }
}
