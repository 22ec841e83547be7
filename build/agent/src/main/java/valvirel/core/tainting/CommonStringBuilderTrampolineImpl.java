/*
 * Keeps per-character taint marks in step with a StringBuilder while the builder is edited. Each
 * override does the real StringBuilder call first, then measures how many characters it added or
 * removed, then updates the builder's TaintData array through TaintBackend. The static append,
 * insert, delete and resize helpers pass the builder's capacity as the target size for that array.
 * Reverse works directly on the builder's internal storage so that characters and marks move
 * together. toString, substring and getChars copy the marks for the chosen range onto the result.
 * An optional ensure-capacity step runs before most appends, inserts and replace.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.utils.StringUtils;

public final class CommonStringBuilderTrampolineImpl extends FastStringBuilderTrampoline {

    /**
     * Null when TaintStore reports capacity expansion as off, and every override then skips the
     * pre-step. Otherwise it is built once from field offsets of the builder's internal value,
     * count and coder, and each adding override calls it with the incoming value before the real
     * builder call.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static {
        EnsureCapacityCaller caller = null;
        // The char variant gets 0L in the slot where the byte variant gets the coder field offset.
        // StringUtils.CHAR_CODED_STRING picks which storage layout to use.
        if (TaintStore.isUsingCapacityExpansion()) {
            caller =
                StringUtils.CHAR_CODED_STRING
                    ? new CharEnsureCapacityCaller(
                        StringUtils.STRING_BUILDER_VALUE_OFFSET,
                        StringUtils.STRING_BUILDER_COUNT_OFFSET,
                        0L)
                    : new ByteEnsureCapacityCaller(
                        StringUtils.STRING_BUILDER_VALUE_OFFSET,
                        StringUtils.STRING_BUILDER_COUNT_OFFSET,
                        StringUtils.STRING_BUILDER_CODER_OFFSET);
        }
        ENSURE_CAPACITY_CALLER = caller;
    }

    /**
     * Only acts when getImpl() returns a TestStringBuilderTrampolineImpl; that object's test
     * method is then handed this new instance.
     */
    public CommonStringBuilderTrampolineImpl() { // test
        if (getImpl() instanceof TestStringBuilderTrampolineImpl) {
            ((TestStringBuilderTrampolineImpl)getImpl()).test(this);
        }
    }

    @Override
    protected StringBuilder append_StringImpl(StringBuilder builder, String str) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        // The length taken before the append is the first slot of the new characters. For example,
        // "ab" plus "xyz" gives appendIndex 2 and growth 3, so the taint from str[0..3) lands in
        // slots 2, 3 and 4.
        final int appendIndex = builder.length();
        builder.append(str);
        // Measured as growth, because a null str appends the four chars of "null".
        final int strLength = builder.length() - appendIndex;
        // No growth means nothing was appended, so the taint array is not touched.
        if (strLength > 0) {
            append(str, 0, builder, appendIndex, strLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer buffer) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(buffer, builder);
        }

        final int appendIndex = builder.length();
        builder.append(buffer);
        // Growth is measured on the builder rather than read from the buffer, so a null buffer
        // (appended as "null") is covered the same way as in the String overload.
        final int bufferLength = builder.length() - appendIndex;
        if (bufferLength > 0) {
            append(buffer, 0, builder, appendIndex, bufferLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence sequence) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, builder);
        }

        // No source taint is looked up for a general CharSequence. Only resize runs, so the array
        // keeps up with any new capacity and the appended slots get no marks from the sequence.
        builder.append(sequence);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder other) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(other, builder);
        }

        final int appendIndex = builder.length();
        builder.append(other);
        // Growth is measured on the builder, so appending a builder to itself still uses the
        // length it had before the call.
        final int otherLength = builder.length() - appendIndex;
        if (otherLength > 0) {
            append(other, 0, builder, appendIndex, otherLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence sequence, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, start, end, builder);
        }

        builder.append(sequence, start, end);
        // Resize runs only for a non-empty range. StringBuilder.append throws on a bad start/end
        // before this point, so end - start is never negative here.
        if (end - start > 0) {
            resize(builder);
        }
        return builder;
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder builder, String charSequence, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(charSequence, start, end, builder);
        }

        final int appendIndex = builder.length();
        builder.append(charSequence, start, end);
        // The length comes from the range bounds. The source taint is read from offset start, not
        // 0, so marks line up with the characters actually taken.
        final int paramLength = end - start;
        if (paramLength > 0) {
            append(charSequence, start, builder, appendIndex, paramLength);
        }
        return builder;
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder charSequence, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(charSequence, start, end, builder);
        }

        final int appendIndex = builder.length();
        builder.append(charSequence, start, end);
        final int paramLength = end - start;
        if (paramLength > 0) {
            append(charSequence, start, builder, appendIndex, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer buffer, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(buffer, start, end, builder);
        }

        final int appendIndex = builder.length();
        builder.append(buffer, start, end);
        final int paramLength = end - start;
        if (paramLength > 0) {
            append(buffer, start, builder, appendIndex, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] chars) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, builder);
        }

        final int appendIndex = builder.length();
        builder.append(chars);
        // append(char[]) adds exactly chars.length characters, so the array length is used instead
        // of measuring growth.
        final int charsLength = chars.length;
        if (charsLength > 0) {
            append(chars, 0, builder, appendIndex, charsLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] chars, int offset, int length) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, offset, length, builder);
        }

        final int appendIndex = builder.length();
        builder.append(chars, offset, length);
        // The source offset is the char array offset, so chars[offset + k] maps to builder slot
        // appendIndex + k.
        final int paramLength = length;
        if (paramLength > 0) {
            append(chars, offset, builder, appendIndex, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder builder, boolean value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        // The value is turned into text by the builder and has no taint of its own. Only the array
        // size needs to follow the capacity, and the new slots stay unmarked.
        builder.append(value);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder builder, char value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        builder.append(value);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder builder, int value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        builder.append(value);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder builder, long value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        builder.append(value);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder builder, float value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        builder.append(value);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder builder, double value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        builder.append(value);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(codePoint, builder);
        }

        // A supplementary code point adds two chars, but no slot offsets are needed because only
        // resize runs.
        builder.appendCodePoint(codePoint);
        resize(builder);
        return builder;
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder builder, int start, int end) {

        // StringBuilder.delete clamps end to the length, so end is clamped the same way using the
        // length taken before the call. For example, length 5 and delete(3, 10) give end 5 and
        // paramLength 2, so slots 3 and 4 are removed.
        final int beforeLength = builder.length();
        builder.delete(start, end);

        if (end > beforeLength) {
            end = beforeLength;
        }

        final int paramLength = end - start;
        // A negative or zero span (start == end, or start at the old length) removes no taint. An
        // invalid start already threw inside builder.delete.
        if (paramLength > 0) {
            deleteTaintData(builder, start, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder builder, int index) {
        // If the index is out of range, deleteCharAt throws first and the taint array stays as it
        // was.
        builder.deleteCharAt(index);
        deleteTaintData(builder, index, 1);
        return builder;
    }

    @Override
    protected StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String str) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        // The old length is needed both to clamp end, as replace does internally, and to size the
        // tail that has to move.
        final int beforeLength = builder.length();
        builder.replace(start, end, str);

        if (end > beforeLength) {
            end = beforeLength;
        }

        TaintData[] copyTo = TaintBackend.getTaintData(builder);
        TaintData[] copyFrom = TaintBackend.getTaintData(str);

        // The work is skipped only when neither the builder nor str carries taint. The steps are:
        // shift the old tail to its new place, clear the slots it left, then copy str's marks into
        // the replaced range.
        if (copyTo != null || copyFrom != null) {

            final int afterCapacity = builder.capacity();
            final int copyFromLength = str.length();

            // The tail [end, beforeLength) starts right after the replacement. For example,
            // "abcdef" with replace(1, 4, "X") gives copyFromLength 1, copyToOffset 2 and
            // copyToLength 2, so slots 4 and 5 move to 2 and 3.
            final int copyToOffset = start + copyFromLength;
            final int copyToLength = beforeLength - end;

            TaintData[] newCopy =
                TaintBackend.copy(
                    copyTo,
                    end,
                    copyTo,
                    copyToOffset,
                    copyToLength,
                    afterCapacity);

            // A new array object returned by the shift becomes the target of the following steps.
            // It is stored on the builder only at the end, after str's marks are written into it.
            if (newCopy != null) {
                copyTo = newCopy;
            }

            // This happens only when the replacement is shorter than the removed span. In the
            // "abcdef" example the tail ends at slot 4, so slots from 4 up to the capacity are
            // cleared, which removes the stale marks that were left behind by the shift.
            if (copyToOffset < end) {
                // clear previous data
                final int copyFromOffset = copyToOffset + copyToLength;
                TaintBackend.fill(copyTo, copyFromOffset, afterCapacity - copyFromOffset, null);
            }

            // Writes str's marks over the replaced range starting at start; in the example that is
            // just slot 1, for "X".
            TaintBackend.copy(copyFrom, 0, copyTo, start, copyFromLength, afterCapacity);
            if (newCopy != null) {
                TaintBackend.setTaintData(builder, newCopy);
            }
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] chars, int charsOffset, int charsLength) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, charsOffset, charsLength, builder);
        }

        builder.insert(index, chars, charsOffset, charsLength);
        final int paramLength = charsLength;
        if (paramLength > 0) {
            // The source taint is read from chars at charsOffset, and the builder's marks from
            // index onward shift right by charsLength.
            insert(chars, charsOffset, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int index, CharSequence sequence) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, sequence);
        // Growth is measured rather than taken from sequence.length(), so a null sequence,
        // inserted as "null", still opens a four-slot gap.
        final int paramLength = builder.length() - beforeLength;
        if (paramLength > 0) {
            // The two-argument-free overload passes no source array. It only opens an unmarked gap
            // of paramLength slots at index and shifts the later marks right.
            insert(builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int index, String str) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, str);
        final int paramLength = builder.length() - beforeLength;
        if (paramLength > 0) {
            insert(str, 0, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int index, StringBuilder other) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(other, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, other);
        final int paramLength = builder.length() - beforeLength;
        if (paramLength > 0) {
            insert(other, 0, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int index, StringBuffer buffer) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(buffer, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, buffer);
        final int paramLength = builder.length() - beforeLength;
        if (paramLength > 0) {
            insert(buffer, 0, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] chars) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, builder);
        }

        builder.insert(index, chars);
        // insert(char[]) adds exactly chars.length characters, so the array length is the gap
        // size.
        final int paramLength = chars.length;
        if (paramLength > 0) {
            insert(chars, 0, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int index, CharSequence sequence, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, start, end, builder);
        }

        builder.insert(index, sequence, start, end);
        // The gap is unmarked because no CharSequence taint is looked up, the same as in the
        // unranged CharSequence insert.
        final int paramLength = end - start;
        if (paramLength > 0) {
            insert(builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int index, String str, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }

        builder.insert(index, str, start, end);
        final int paramLength = end - start;
        if (paramLength > 0) {
            // Marks from str[start..end) fill builder slots index onward; for example, insert(2,
            // s, 1, 3) copies s's slots 1 and 2 into 2 and 3.
            insert(str, start, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int index, StringBuilder other, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(other, start, end, builder);
        }

        builder.insert(index, other, start, end);
        final int paramLength = end - start;
        if (paramLength > 0) {
            insert(other, start, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int index, StringBuffer buffer, int start, int end) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(buffer, start, end, builder);
        }

        builder.insert(index, buffer, start, end);
        final int paramLength = end - start;
        if (paramLength > 0) {
            insert(buffer, start, builder, index, paramLength);
        }
        return builder;
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder builder, int index, boolean value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, value);
        // The text length depends on the value ("true" is 4 characters, "false" is 5), so growth
        // is measured instead of fixed.
        insert(builder, index, builder.length() - beforeLength);
        return builder;
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder builder, int index, char value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        builder.insert(index, value);
        // A single char always adds exactly one slot, so no length is measured.
        insert(builder, index, 1);
        return builder;
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder builder, int index, int value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, value);
        // The digit count, and any sign, varies with the value, so the gap size is taken from the
        // growth.
        insert(builder, index, builder.length() - beforeLength);
        return builder;
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder builder, int index, long value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, value);
        insert(builder, index, builder.length() - beforeLength);
        return builder;
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder builder, int index, float value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, value);
        insert(builder, index, builder.length() - beforeLength);
        return builder;
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder builder, int index, double value) {

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        final int beforeLength = builder.length();
        builder.insert(index, value);
        insert(builder, index, builder.length() - beforeLength);
        return builder;
    }

    @Override
    protected StringBuilder reverseImpl(StringBuilder builder) {

        // With no taint array the builder's own reverse is enough. Otherwise the reverse is done
        // by hand on the internal storage so every swap of characters is matched by the same swap
        // of marks.
        TaintData[] copyTo = TaintBackend.getTaintData(builder);
        if (copyTo == null) {
            // no tainting data available
            return builder.reverse();
        }

        // The branch follows the builder's storage layout: a char array, or a byte array in
        // Latin-1 or UTF-16 coding.
        if (StringUtils.CHAR_CODED_STRING) {
            return reverseImplChar(builder, copyTo);
        }

        if (StringUtils.isLatin1Coded(builder)) {
            return reverseImplLatin1(builder, copyTo);
        }

        return reverseImplUtf16(builder, copyTo);
    }

    private static StringBuilder reverseImplUtf16(StringBuilder builder, TaintData[] copyTo) {

        final int count = StringUtils.getCount(builder);
        final byte[] value = StringUtils.getByteValue(builder);
        boolean hasSurrogate = false;
        // The loop runs from the middle outward. For count 5, n is 4 and j goes 1 then 0, swapping
        // (1,3) and (0,4) and leaving slot 2 in place. For count 0 or 1, (n - 1) >> 1 is -1, so
        // nothing runs.
        final int n = count - 1;
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringUtils.getUtf16Char(value, j);
            char temp2 = StringUtils.getUtf16Char(value, n - j);
            // The flag is set once any swapped char is a surrogate. The repair pass below then
            // runs only when it can matter.
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE) ||
                               (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            StringUtils.putUtf16Char(value, j, temp2);
            StringUtils.putUtf16Char(value, n - j, temp);
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        if (hasSurrogate) {
            // Reverse back all valid surrogate pairs
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringUtils.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringUtils.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;
                        StringUtils.putUtf16Char(value, i++, c1);
                        StringUtils.putUtf16Char(value, i, c2);
                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return builder;
    }

    private static StringBuilder reverseImplLatin1(StringBuilder builder, TaintData[] copyTo) {

        final int count = StringUtils.getCount(builder);
        final byte[] value = StringUtils.getByteValue(builder);
        boolean hasSurrogate = false;
        final int n = count - 1;
        // Same middle-outward swap of bytes and marks as the UTF-16 version, one byte per char.
        // Latin-1 chars are all below 256, so there is no surrogate pass.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringUtils.getLatin1Char(value, j);
            char temp2 = StringUtils.getLatin1Char(value, n - j);
            // valid surrogate chars cannot be coded as Latin-1
            StringUtils.putLatin1Char(value, j, temp2);
            StringUtils.putLatin1Char(value, n - j, temp);
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        // no need to check for surrogate chars since they cannot be coded as Latin-1
        return builder;
    }

    private static StringBuilder reverseImplChar(StringBuilder builder, TaintData[] copyTo) {

        final int count = StringUtils.getCount(builder);
        final char[] value = StringUtils.getCharValue(builder);
        boolean hasSurrogate = false;
        final int n = count - 1;
        // Same algorithm as the UTF-16 version, but it reads and writes the char array directly.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE) ||
                               (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            value[j] = temp2;
            value[n - j] = temp;
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        if (hasSurrogate) {
            // Reverse back all valid surrogate pairs
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;
                        value[i++] = c1;
                        value[i] = c2;
                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return builder;
    }

    @Override
    public String toStringImpl(StringBuilder builder) {
        final String result = builder.toString();
        final int resultLength = result.length();
        // An empty result gets no taint. Otherwise marks for slots [0, length) are put on the new
        // string.
        if (resultLength > 0) {
            copy(builder, 0, resultLength, result);
        }
        return result;
    }

    @Override
    protected String substringImpl(StringBuilder builder, int start, int end) {
        final String result = builder.substring(start, end);
        // builder.substring throws on a bad range before this point, so paramLength is at least 0,
        // and marks from start onward go to the result's slot 0 onward.
        final int paramLength = end - start;
        if (paramLength > 0) {
            copy(builder, start, paramLength, result);
        }
        return result;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder builder, int start, int end) {
        // StringBuilder.subSequence returns the result of substring, so the cast to String holds
        // and the same range copy applies.
        final String result = (String)builder.subSequence(start, end);
        final int paramLength = end - start;
        if (paramLength > 0) {
            copy(builder, start, paramLength, result);
        }
        return result;
    }

    @Override
    protected String substringImpl(StringBuilder builder, int start) {
        // Goes through the inherited substring with end set to the current length, so the taint
        // copy is the same as for the ranged form.
        return substring(builder, start, builder.length());
    }

    @Override
    protected void setCharAtImpl(StringBuilder builder, int index, char ch) {
        // The new char has no taint, so its slot is cleared. An out-of-range index throws in
        // setCharAt before the clear.
        builder.setCharAt(index, ch);
        clear(builder, index, 1);
    }

    @Override
    protected void setLengthImpl(StringBuilder builder, int newLength) {
        // For example, length 10 and setLength(4) clear slots 4 to 9 (six slots), while an equal
        // length changes nothing.
        final int beforeLength = builder.length();
        builder.setLength(newLength);
        // Only shrinking clears taint: the dropped slots [newLength, beforeLength) lose their
        // marks. Growing adds '\0' chars with no taint, and the taint array follows a capacity
        // that may have grown.
        if (newLength < beforeLength) {
            clear(builder, newLength, beforeLength - newLength);
        }
        else if (newLength > beforeLength) {
            resize(builder);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuilder builder) {
        final int beforeCapacity = builder.capacity();
        builder.trimToSize();
        // Resize runs only if trimToSize actually changed the capacity, so the array shrinks to
        // match the new capacity.
        if (builder.capacity() != beforeCapacity) {
            resize(builder);
        }
    }

    @Override
    protected void getCharsImpl(
        StringBuilder from,
        int fromOffset,
        int fromEnd,
        char[] to,
        int toOffset) {

        // A destination char array may carry trace info: a taint array and a snapshot of its
        // chars. Both are read here so they can be kept in step with the copied range.
        final ObjectHeaderTraceCache.TraceInfo toInfo = ObjectHeaderTraceCache.getTraceInfo(to);
        TaintData[] toData = null;
        char[] snapshot = null;

        if (toInfo != null) {

            toData = toInfo.taintData;
            snapshot = (char[])toInfo.snapshot;

            // The snapshot receives the builder's chars for the same range and offset, so it
            // matches the destination contents.
            if (snapshot != null) {
                // update the snapshot
                from.getChars(fromOffset, fromEnd, snapshot, toOffset);
            }
        }

        final TaintData[] fromData = TaintBackend.getTaintData(from);
        // For example, fromOffset 2, fromEnd 5 and toOffset 0 map source slots 2, 3 and 4 to
        // destination slots 0, 1 and 2.
        final int length = fromEnd - fromOffset;

        // An untainted source clears the destination range, so earlier marks do not survive the
        // overwrite. If the destination has no array either, nothing is recorded.
        if (fromData == null) {
            if (toData == null) {
                return;
            }
            Arrays.fill(toData, toOffset, toOffset + length, null);
        }

        else {
            if (toData == null) {
                // A destination that had no marks gets an array as long as the char array, so any
                // toOffset within bounds can be written.
                toData = new TaintData[to.length];
            }
            System.arraycopy(fromData, fromOffset, toData, toOffset, length);
        }
        // The taint array and the snapshot are stored together on the destination char array.
        TaintBackend.setTaintData(to, toData, snapshot);
    }

    /**
     * Sets every slot of the range to null in the builder's array. When tracing is on, the
     * debugger is then told the builder changed.
     */
    static void clear(StringBuilder clearFrom, int clearFromOffset, int clearFromLength) {
        TaintBackend.fill(
            TaintBackend.getTaintData(clearFrom),
            clearFromOffset,
            clearFromLength,
            null);

        if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(clearFrom);
        }
    }

    /**
     * The string receives taint only when the builder has an array. It gets the range
     * [copyFromOffset, copyFromOffset + copyFromLength) indexed from 0.
     */
    static void copy(StringBuilder copyFrom, int copyFromOffset, int copyFromLength, String copyTo) {
        final TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        if (copyFromData != null) {
            TaintBackend.setTaintDataDeprecated(
                copyTo,
                TaintBackend.copyOf(copyFromData, copyFromOffset, copyFromLength));
        }
    }

    /**
     * The work is skipped when neither the source string nor the builder has marks. Otherwise the
     * builder's marks from insertToOffset shift right by insertToLength and the source marks fill
     * the gap.
     */
    static void insert(String insertFrom, int insertFromOffset, StringBuilder insertTo, int insertToOffset, int insertToLength) {

        final TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        final TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(
                insertFromData,
                insertFromOffset,
                insertToData,
                insertToOffset,
                insertToLength,
                insertTo.capacity(),
                insertTo);
        }
    }

    static void insert(StringBuilder insertFrom, int insertFromOffset, StringBuilder insertTo, int insertToOffset, int insertToLength) {

        final TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        final TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(
                insertFromData,
                insertFromOffset,
                insertToData,
                insertToOffset,
                insertToLength,
                insertTo.capacity(),
                insertTo);
        }
    }

    static void insert(StringBuffer insertFrom, int insertFromOffset, StringBuilder insertTo, int insertToOffset, int insertToLength) {

        final TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        final TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(
                insertFromData,
                insertFromOffset,
                insertToData,
                insertToOffset,
                insertToLength,
                insertTo.capacity(),
                insertTo);
        }
    }

    static void insert(char[] insertFrom, int insertFromOffset, StringBuilder insertTo, int insertToOffset, int insertToLength) {

        final TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        final TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(
                insertFromData,
                insertFromOffset,
                insertToData,
                insertToOffset,
                insertToLength,
                insertTo.capacity(),
                insertTo);
        }
    }

    /**
     * Used for inserts whose text has no source taint. It is skipped when the builder has no
     * marks, because shifting an absent array has no effect; otherwise it opens an unmarked gap.
     */
    static void insert(StringBuilder insertTo, int insertToOffset, int insertToLength) {
        final TaintData[] insertToData = TaintBackend.getTaintData(insertTo);
        if (insertToData != null) {
            insertCommon(null,
                         0,
                         insertToData,
                         insertToOffset,
                         insertToLength,
                         insertTo.capacity(),
                         insertTo);
        }
    }

    /**
     * A non-null result from TaintBackend.insert is stored as the builder's new array. A null
     * result leaves the existing array in place, and only the debug trace is told about the
     * change.
     */
    static void insertCommon(TaintData[] insertFromData, int insertFromOffset, TaintData[] insertToData, int insertToOffset, int insertToLength, int capacity, StringBuilder insertTo) {
        final TaintData[] newData =
            TaintBackend.insert(insertFromData, insertFromOffset, insertToData, insertToOffset, insertToLength, capacity);

        if (newData != null) {
            TaintBackend.setTaintData(insertTo, newData);
        }
        else if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(insertTo);
        }
    }

    /**
     * The marks after the removed range move left by deleteFromLength, within a length set by the
     * builder's current capacity. Storing and tracing work as in insertCommon.
     */
    static void deleteTaintData(StringBuilder deleteFrom, int deleteFromOffset, int deleteFromLength) {
        final TaintData[] deleteFromData = TaintBackend.getTaintData(deleteFrom);
        if (deleteFromData != null) {
            final TaintData[] newCopy =
                TaintBackend.delete(deleteFromData, deleteFromOffset, deleteFromLength, deleteFrom.capacity());

            if (newCopy != null) {
                TaintBackend.setTaintData(deleteFrom, newCopy);
            }
            else if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(deleteFrom);
            }
        }
    }

    /**
     * Brings the array to the builder's current capacity. A result that is a different object
     * replaces the stored array, while the same object means no reallocation and only the trace
     * update runs.
     */
    static void resize(StringBuilder resizeFrom) {

        final TaintData[] resizeFromData = TaintBackend.getTaintData(resizeFrom);

        if (resizeFromData != null) {
            final TaintData[] newCopy =
                TaintBackend.resize(resizeFromData, resizeFrom.capacity());

            if (newCopy != resizeFromData) {
                TaintBackend.setTaintData(resizeFrom, newCopy);
            }
            else if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(resizeFrom);
            }
        }
    }

    /**
     * The work is skipped when neither side has marks. Otherwise source marks from copyFromOffset
     * are copied into builder slots [copyToOffset, copyToOffset + copyToLength).
     */
    static void append(String copyFrom, int copyFromOffset, StringBuilder copyTo, int copyToOffset, int copyToLength) {

        final TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        final TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(
                copyFromData,
                copyFromOffset,
                copyToData,
                copyToOffset,
                copyToLength,
                copyTo.capacity(),
                copyTo);
        }
    }

    static void append(StringBuffer copyFrom, int copyFromOffset, StringBuilder copyTo, int copyToOffset, int copyToLength) {

        final TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        final TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(
                copyFromData,
                copyFromOffset,
                copyToData,
                copyToOffset,
                copyToLength,
                copyTo.capacity(),
                copyTo);
        }
    }

    static void append(StringBuilder copyFrom, int copyFromOffset, StringBuilder copyTo, int copyToOffset, int copyToLength) {

        final TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        final TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(
                copyFromData,
                copyFromOffset,
                copyToData,
                copyToOffset,
                copyToLength,
                copyTo.capacity(),
                copyTo);
        }
    }

    static void append(char[] copyFrom, int copyFromOffset, StringBuilder copyTo, int copyToOffset, int copyToLength) {

        final TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        final TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(
                copyFromData,
                copyFromOffset,
                copyToData,
                copyToOffset,
                copyToLength,
                copyTo.capacity(),
                copyTo);
        }
    }

    /**
     * Does the copy with TaintBackend.copy, sized by the builder's current capacity. A non-null
     * result is stored as the builder's array; otherwise, when tracing is on, the debugger is
     * notified.
     */
    static void appendCommon(
        TaintData[] appendFromData,
        int appendFromOffset,
        TaintData[] appendToData,
        int appendToOffset,
        int appendToLength,
        int capacity,
        StringBuilder appendTo) {

        final TaintData[] newData =
            TaintBackend.copy(
                appendFromData,
                appendFromOffset,
                appendToData,
                appendToOffset,
                appendToLength,
                appendTo.capacity());

        if (newData != null) {
            TaintBackend.setTaintData(appendTo, newData);
        }

        else if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(appendTo);
        }
    }
}
