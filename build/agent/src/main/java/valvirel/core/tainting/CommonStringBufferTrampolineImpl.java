/*
 * Mirrors every StringBuffer edit onto a per-character TaintData array attached to the buffer, so
 * taint follows characters through append, insert, delete, replace, reverse and slicing. Each
 * override first runs the optional ensureCapacity hook, then makes the real StringBuffer call,
 * then updates taint using offsets measured from the lengths before and after that call. If the
 * StringBuffer call throws, the taint update below it never runs. The static helpers fetch the
 * source and target arrays through TaintBackend, pass the buffer's current capacity as the target
 * size, and attach a returned array only when TaintBackend hands back a different one than the
 * buffer already holds.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.utils.StringUtils;

public final class CommonStringBufferTrampolineImpl extends FastStringBufferTrampoline {
    /**
     * Stays null unless TaintStore.isUsingCapacityExpansion() returned true when the class was
     * initialised; every mutator tests it for null and calls it before touching the buffer.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static {
        EnsureCapacityCaller caller = null;

        // The variant follows how StringUtils reports the string storage: the char variant gets 0L
        // where the byte variant gets the coder offset.
        if (TaintStore.isUsingCapacityExpansion()) {
            caller = StringUtils.CHAR_CODED_STRING
                    ? new CharEnsureCapacityCaller(StringUtils.STRING_BUILDER_VALUE_OFFSET, StringUtils.STRING_BUILDER_COUNT_OFFSET, 0L)
                    : new ByteEnsureCapacityCaller(StringUtils.STRING_BUILDER_VALUE_OFFSET, StringUtils.STRING_BUILDER_COUNT_OFFSET, StringUtils.STRING_BUILDER_CODER_OFFSET);
        }

        // Assigned through a local so the final field is written exactly once.
        ENSURE_CAPACITY_CALLER = caller;
    }

    public CommonStringBufferTrampolineImpl() {
        // A TestStringBufferTrampolineImpl returned by getImpl() is handed this instance as it is
        // built; any other impl is left alone.
        if (getImpl() instanceof TestStringBufferTrampolineImpl) {
            ((TestStringBufferTrampolineImpl) getImpl()).test(this);
        }
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            // Runs before appendIndex is read, so whatever it does to the buffer is finished
            // before the append position is taken.
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        // The old length is where the appended characters start, and so where their taint entries
        // are written.
        int appendIndex = buffer.length();

        buffer.append(text);

        // Measured as growth, because a null text appends the four chars of "null".
        int length = buffer.length() - appendIndex;

        if (length > 0) {
            // Copies length entries from the text's taint, starting at its index 0, into the
            // buffer's taint at appendIndex.
            append(text, 0, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(text);

        // Growth is measured here as well, so a null StringBuffer argument, which appends the four
        // chars of "null", still gets a matching taint range.
        int length = buffer.length() - appendIndex;

        if (length > 0) {
            append(text, 0, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence sequence) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, buffer);
        }

        buffer.append(sequence);

        // An arbitrary CharSequence gives no taint source here; resize only keeps the taint array
        // in step with a capacity the append may have raised.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(text);

        int length = buffer.length() - appendIndex;

        if (length > 0) {
            append(text, 0, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence sequence, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, start, end, buffer);
        }

        buffer.append(sequence, start, end);

        // An empty range appends nothing, so there is no capacity change to follow.
        if ((end - start) > 0) {
            resize(buffer);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String text, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, start, end, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(text, start, end);

        // The count is taken from the range rather than from growth; taint is read from the text
        // starting at start, so "abcdef" with start 2 and end 5 copies the entries for "cde".
        int length = end - start;

        if (length > 0) {
            append(text, start, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder text, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, start, end, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(text, start, end);

        int length = end - start;

        if (length > 0) {
            append(text, start, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer text, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, start, end, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(text, start, end);

        int length = end - start;

        if (length > 0) {
            append(text, start, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] chars) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(chars);

        // Every char of the array is appended, so the count equals the array length.
        int length = chars.length;

        if (length > 0) {
            append(chars, 0, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] chars, int offset, int length) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, offset, length, buffer);
        }

        int appendIndex = buffer.length();

        buffer.append(chars, offset, length);

        // The caller's length is exactly the number of chars appended, beginning at offset in the
        // source array.
        if (length > 0) {
            append(chars, offset, buffer, appendIndex, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer buffer, boolean value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.append(value);

        // A boolean appends untainted text ("true" or "false"), so only the array size may need to
        // follow the capacity.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer buffer, char value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.append(value);

        // A single char carries no taint; the taint array only needs to follow the capacity.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer buffer, int value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.append(value);

        // The decimal digits of an int are untainted; resize only keeps the array matched to the
        // capacity.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer buffer, long value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.append(value);

        // The digits of a long carry no taint; only the capacity is followed.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer buffer, float value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.append(value);

        // A float's text form is untainted; only the capacity is followed.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer buffer, double value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.append(value);

        // A double's text form is untainted; only the capacity is followed.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer buffer, int codePoint) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(codePoint, buffer);
        }

        buffer.appendCodePoint(codePoint);

        // One or two chars are appended depending on whether the code point needs a surrogate
        // pair; none carry taint.
        resize(buffer);

        return buffer;
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer buffer, int start, int end) {
        // The length must be read before delete, because StringBuffer.delete accepts an end past
        // the length and treats it as the length.
        int beforeLength = buffer.length();

        buffer.delete(start, end);

        // Clamp end to the old length; for "hello" with delete(3, 10), end becomes 5 and two taint
        // entries are removed.
        if (end > beforeLength) {
            end = beforeLength;
        }

        int length = end - start;

        if (length > 0) {
            // Shifts the taint of the remaining tail left over the removed range.
            deleteTaintData(buffer, start, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer buffer, int index) {
        buffer.deleteCharAt(index);

        // Runs only after deleteCharAt succeeded, so a bad index throws before any taint is
        // touched.
        deleteTaintData(buffer, index, 1);

        return buffer;
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer buffer, int start, int end, String text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        // The old length is kept both to clamp end, as in deleteImpl, and to work out the length
        // of the tail that follows the replaced range.
        int beforeLength = buffer.length();

        buffer.replace(start, end, text);

        if (end > beforeLength) {
            end = beforeLength;
        }

        TaintData[] copyTo = TaintBackend.getTaintData(buffer);
        TaintData[] copyFrom = TaintBackend.getTaintData(text);

        // With no taint on either side there is nothing to move or copy.
        if (copyTo != null || copyFrom != null) {
            // Read after replace, so it covers any growth the replacement caused.
            int afterCapacity = buffer.capacity();
            int copyFromLength = text.length();

            // The tail that began at end now begins right after the new text. For "abcdef" with
            // replace(1, 3, "XYZW"): beforeLength 6, end 3, copyFromLength 4, so the 3 entries for
            // "def" move from index 3 to index 5.
            int copyToOffset = start + copyFromLength;
            int copyToLength = beforeLength - end;

            // move the taint of the tail behind the replaced range to its new position
            TaintData[] newCopy = TaintBackend.copy(copyTo, end, copyTo, copyToOffset, copyToLength, afterCapacity);
            // A non-null result is a new array; later writes must go to it rather than to the old
            // one.
            if (newCopy != null) {
                copyTo = newCopy;
            }

            // When the text is shorter than the replaced range the tail moved left. For "abcdef"
            // with replace(1, 4, "X"), the tail "ef" moves from 4 to 2, the new length is 4, and
            // entries from index 4 up to the capacity are cleared.
            if (copyToOffset < end) {
                int copyFromOffset = copyToOffset + copyToLength;
                TaintBackend.fill(copyTo, copyFromOffset, afterCapacity - copyFromOffset, null);
            }

            // Writes the text's taint over the replaced range, starting at start.
            TaintBackend.copy(copyFrom, 0, copyTo, start, copyFromLength, afterCapacity);

            if (newCopy != null) {
                // The array is attached only when the tail move produced a new one; otherwise the
                // writes above went into the array already attached.
                TaintBackend.setTaintData(buffer, newCopy);
            }
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] chars, int offset, int length) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, offset, length, buffer);
        }

        buffer.insert(index, chars, offset, length);

        if (length > 0) {
            // Opens a gap of length entries at index and fills it from the array's taint, starting
            // at offset.
            insert(chars, offset, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int index, CharSequence sequence) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, buffer);
        }

        int beforeLength = buffer.length();

        buffer.insert(index, sequence);

        // Growth counts what was really inserted, including the four chars of "null" when the
        // sequence is null.
        int length = buffer.length() - beforeLength;

        if (length > 0) {
            // The source's taint is not read; only a gap opens in the buffer's taint.
            insert(buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int index, String text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        int beforeLength = buffer.length();

        buffer.insert(index, text);

        // Growth covers a null String, which inserts "null" and so adds four entries.
        int length = buffer.length() - beforeLength;

        if (length > 0) {
            insert(text, 0, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int index, StringBuilder text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        int beforeLength = buffer.length();

        buffer.insert(index, text);

        // Measured as growth so the count matches what insert really added.
        int length = buffer.length() - beforeLength;

        if (length > 0) {
            insert(text, 0, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer buffer, int index, StringBuffer text) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, buffer);
        }

        int beforeLength = buffer.length();

        buffer.insert(index, text);

        // Measured as growth, as in the String variant above.
        int length = buffer.length() - beforeLength;

        if (length > 0) {
            insert(text, 0, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] chars) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(chars, buffer);
        }

        buffer.insert(index, chars);

        // The whole array is inserted, so the gap is the array's length.
        int length = chars.length;

        if (length > 0) {
            insert(chars, 0, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int index, CharSequence sequence, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sequence, start, end, buffer);
        }

        buffer.insert(index, sequence, start, end);

        // Only the gap is opened; an arbitrary CharSequence gives no taint source.
        int length = end - start;
        if (length > 0) {
            insert(buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int index, String text, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, start, end, buffer);
        }

        buffer.insert(index, text, start, end);

        // Taint for the gap is read from the text starting at start, not at 0.
        int length = end - start;

        if (length > 0) {
            insert(text, start, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int index, StringBuilder text, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, start, end, buffer);
        }

        buffer.insert(index, text, start, end);

        // The range length equals the number of chars inserted.
        int length = end - start;

        if (length > 0) {
            insert(text, start, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer buffer, int index, StringBuffer text, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(text, start, end, buffer);
        }

        buffer.insert(index, text, start, end);

        // The range length equals the number of chars inserted, and the source taint is read from
        // start.
        int length = end - start;

        if (length > 0) {
            insert(text, start, buffer, index, length);
        }

        return buffer;
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer buffer, int index, boolean value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        int beforeLength = buffer.length();
        buffer.insert(index, value);
        // Growth gives the length of the inserted text: 4 for true, 5 for false.
        insert(buffer, index, buffer.length() - beforeLength);

        return buffer;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer buffer, int index, char value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        buffer.insert(index, value);
        // A char always inserts exactly one position.
        insert(buffer, index, 1);

        return buffer;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer buffer, int index, int value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        int beforeLength = buffer.length();
        buffer.insert(index, value);
        // Growth gives the digit count: inserting -42 opens a gap of 3.
        insert(buffer, index, buffer.length() - beforeLength);

        return buffer;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer buffer, int index, long value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        int beforeLength = buffer.length();
        buffer.insert(index, value);
        // Growth gives the digit count of the long, sign included.
        insert(buffer, index, buffer.length() - beforeLength);

        return buffer;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer buffer, int index, float value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        int beforeLength = buffer.length();
        buffer.insert(index, value);
        // Growth gives the length of the float's text form.
        insert(buffer, index, buffer.length() - beforeLength);

        return buffer;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer buffer, int index, double value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, buffer);
        }

        int beforeLength = buffer.length();
        buffer.insert(index, value);
        // Growth gives the length of the double's text form.
        insert(buffer, index, buffer.length() - beforeLength);

        return buffer;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer buffer) {
        // Without taint the plain library reverse is enough; with taint the internal array is
        // reversed by hand so that taint entries swap in lockstep with their chars.
        TaintData[] copyTo = TaintBackend.getTaintData(buffer);

        if (copyTo == null) {
            return buffer.reverse();
        }

        // The storage layout decides the variant: a char array, a Latin-1 byte array, or a UTF-16
        // byte array.
        if (StringUtils.CHAR_CODED_STRING) {
            return reverseImplChar(buffer, copyTo);
        } else if (StringUtils.isLatin1Coded(buffer)) {
            return reverseImplLatin1(buffer, copyTo);
        } else {
            return reverseImplUtf16(buffer, copyTo);
        }
    }

    private static StringBuffer reverseImplUtf16(StringBuffer buffer, TaintData[] copyTo) {
        int count = StringUtils.getCount(buffer);
        byte[] value = StringUtils.getByteValue(buffer);
        boolean hasSurrogate = false;
        char temp;
        char temp2;
        // n is the last index; the loop swaps j with n - j from the middle outwards. For count 5,
        // j starts at 1 and swaps 1↔3, then 0↔4, leaving 2 in place. For count 0 or 1, (n - 1) >>
        // 1 is -1 and nothing is swapped.
        int n = count - 1;

        for (int j = (n - 1) >> 1; j >= 0; j--) {
            temp = StringUtils.getUtf16Char(value, j);
            temp2 = StringUtils.getUtf16Char(value, n - j);

            // Once set, the flag stays true; any surrogate in a swapped pair means the fix-up pass
            // below is needed.
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                        || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }

            StringUtils.putUtf16Char(value, j, temp2);
            StringUtils.putUtf16Char(value, n - j, temp);

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }

        // restore the order of surrogate pairs that the reversal swapped
        if (hasSurrogate) {
            // After the reversal a pair stands low-then-high; both chars and their taint entries
            // are swapped back, and i++ steps past the second char so that the pair is not looked
            // at again. "H L x" reversed is "x L H", which this pass turns into "x H L".
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringUtils.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringUtils.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        // Keeps the first index because the i++ on the next line moves i to the
                        // second char of the pair.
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

        return buffer;
    }

    /**
     * Latin-1 stores one byte per char and cannot hold surrogates, so a plain swap of bytes and
     * taint is complete.
     */
    private static StringBuffer reverseImplLatin1(StringBuffer buffer, TaintData[] copyTo) {
        int count = StringUtils.getCount(buffer);
        byte[] value = StringUtils.getByteValue(buffer);
        boolean hasSurrogate = false;
        char temp;
        char temp2;
        int n = count - 1;

        // Same middle-outwards swap as the UTF-16 variant, reading whole bytes as chars.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            temp = StringUtils.getLatin1Char(value, j);
            temp2 = StringUtils.getLatin1Char(value, n - j);

            StringUtils.putLatin1Char(value, j, temp2);
            StringUtils.putLatin1Char(value, n - j, temp);

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }

        return buffer;
    }

    /**
     * Same algorithm as the UTF-16 variant, working directly on the char array.
     */
    private static StringBuffer reverseImplChar(StringBuffer buffer, TaintData[] copyTo) {
        int count = StringUtils.getCount(buffer);
        char[] value = StringUtils.getCharValue(buffer);
        boolean hasSurrogate = false;
        char temp;
        char temp2;
        int n = count - 1;

        for (int j = (n - 1) >> 1; j >= 0; j--) {
            temp = value[j];
            temp2 = value[n - j];

            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                        || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }

            value[j] = temp2;
            value[n - j] = temp;

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }

        // restore the order of surrogate pairs that the reversal swapped
        if (hasSurrogate) {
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

        return buffer;
    }

    @Override
    protected String toStringImpl(StringBuffer buffer) {
        // The new String gets a copy of the taint entries for all of its chars.
        String result = buffer.toString();

        int resultLength = result.length();

        if (resultLength > 0) {
            copy(buffer, 0, resultLength, result);
        }

        return result;
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int start, int end) {
        // substring validates the range and throws before any taint is copied.
        String result = buffer.substring(start, end);

        int length = end - start;

        if (length > 0) {
            copy(buffer, start, length, result);
        }

        return result;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer buffer, int start, int end) {
        // StringBuffer.subSequence returns a String, so the cast holds and the result can carry
        // its taint copy.
        String result = (String) buffer.subSequence(start, end);

        int length = end - start;

        if (length > 0) {
            copy(buffer, start, length, result);
        }

        return result;
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int start) {
        // The end is the current length, so this goes through the two-argument path above.
        return substring(buffer, start, buffer.length());
    }

    @Override
    protected void setCharAtImpl(StringBuffer buffer, int index, char value) {
        buffer.setCharAt(index, value);

        // The new char comes from no tracked source, so its single taint entry is cleared.
        clear(buffer, index, 1);
    }

    /**
     * Writes null over the range; both setCharAtImpl and the shrinking branch of setLengthImpl
     * rely on this to drop taint.
     */
    static void clear(StringBuffer clearFrom, int clearFromOffset, int clearFromLength) {
        TaintData[] clearFromData = TaintBackend.getTaintData(clearFrom);

        TaintBackend.fill(clearFromData, clearFromOffset, clearFromLength, null);

        if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(clearFrom);
        }
    }

    @Override
    protected void setLengthImpl(StringBuffer buffer, int newLength) {
        int beforeLength = buffer.length();

        buffer.setLength(newLength);

        // Shrinking clears the cut-off entries. Otherwise a later setLength that grows the buffer
        // again would expose stale taint on the new zero characters. Growing may raise the
        // capacity, which the taint array follows.
        if (newLength < beforeLength) {
            clear(buffer, newLength, beforeLength - newLength);
        }
        else if (newLength > beforeLength) {
            resize(buffer);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuffer buffer) {
        // trimToSize may shrink the capacity; the taint array is resized only when the capacity
        // actually changed.
        int beforeCapacity = buffer.capacity();

        buffer.trimToSize();

        if (buffer.capacity() != beforeCapacity) {
            resize(buffer);
        }
    }

    @Override
    protected void getCharsImpl(StringBuffer from, int fromOffset, int fromEnd, char[] to, int toOffset) {
        // The target char array keeps its taint and an optional snapshot in its trace info; the
        // snapshot, if there is one, receives the same chars at the same offsets.
        ObjectHeaderTraceCache.TraceInfo toInfo = ObjectHeaderTraceCache.getTraceInfo(to);

        TaintData[] toData = null;
        char[] snapshot = null;

        if (toInfo != null) {
            toData = toInfo.taintData;
            snapshot = (char[]) toInfo.snapshot;

            if (snapshot != null) {
                from.getChars(fromOffset, fromEnd, snapshot, toOffset);
            }
        }

        TaintData[] fromData = TaintBackend.getTaintData(from);
        int length = fromEnd - fromOffset;

        // With no taint on either side nothing is written; an untainted source over a tainted
        // target clears the target range.
        if (fromData == null) {
            if (toData == null) {
                return;
            }

            Arrays.fill(toData, toOffset, toOffset + length, null);
        } else {
            if (toData == null) {
                // The target array gets one entry per element of the char array, so any toOffset +
                // length inside the array fits.
                toData = new TaintData[to.length];
            }

            System.arraycopy(fromData, fromOffset, toData, toOffset, length);
        }

        // Taint data and snapshot are stored back together, whether the array was newly made or an
        // existing one was changed.
        TaintBackend.setTaintData(to, toData, snapshot);
    }

    /**
     * An untainted source leaves the new String without any taint data; otherwise it gets a copy
     * of just the requested range.
     */
    static void copy(StringBuffer copyFrom, int copyFromOffset, int copyFromLength, String copyTo) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);

        if (copyFromData != null) {
            TaintBackend.setTaintDataDeprecated(copyTo, TaintBackend.copyOf(copyFromData, copyFromOffset, copyFromLength));
        }
    }

    static void insert(String insertFrom, int insertFromOffset, StringBuffer insertTo, int insertToOffset, int insertToLength) {
        TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        // The gap is needed even when only the target has taint, since its entries after the
        // insert point must shift right.
        if (insertFromData != null || insertToData != null) {
            insertCommon(insertFromData, insertFromOffset, insertToData, insertToOffset, insertToLength, insertTo.capacity(), insertTo);
        }
    }

    static void insert(StringBuilder insertFrom, int insertFromOffset, StringBuffer insertTo, int insertToOffset, int insertToLength) {
        TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(insertFromData, insertFromOffset, insertToData, insertToOffset, insertToLength, insertTo.capacity(), insertTo);
        }
    }

    static void insert(StringBuffer insertFrom, int insertFromOffset, StringBuffer insertTo, int insertToOffset, int insertToLength) {
        TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(insertFromData, insertFromOffset, insertToData, insertToOffset, insertToLength, insertTo.capacity(), insertTo);
        }
    }

    static void insert(char[] insertFrom, int insertFromOffset, StringBuffer insertTo, int insertToOffset, int insertToLength) {
        TaintData[] insertFromData = TaintBackend.getTaintData(insertFrom);
        TaintData[] insertToData = TaintBackend.getTaintData(insertTo);

        if (insertFromData != null || insertToData != null) {
            insertCommon(insertFromData, insertFromOffset, insertToData, insertToOffset, insertToLength, insertTo.capacity(), insertTo);
        }
    }

    /**
     * With no source, the gap is opened in the buffer's taint only when that taint already exists.
     */
    static void insert(StringBuffer insertTo, int insertToOffset, int insertToLength) {
        TaintData[] insertToData = TaintBackend.getTaintData(insertTo);
        if (insertToData != null) {
            insertCommon(null, 0, insertToData, insertToOffset, insertToLength, insertTo.capacity(), insertTo);
        }
    }

    /**
     * TaintBackend.insert opens insertToLength entries at insertToOffset and fills them from the
     * source when one is given; a null result keeps the array already attached.
     */
    static void insertCommon(TaintData[] insertFromData, int insertFromOffset, TaintData[] insertToData,
                             int insertToOffset, int insertToLength, int capacity, StringBuffer insertTo) {
        TaintData[] newData = TaintBackend.insert(insertFromData, insertFromOffset, insertToData, insertToOffset,
                insertToLength, capacity);

        if (newData != null) {
            TaintBackend.setTaintData(insertTo, newData);
        } else if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(insertTo);
        }
    }

    /**
     * An untainted buffer has nothing to shift; a null result keeps the current array and, when
     * tracing is on, only records the update.
     */
    static void deleteTaintData(StringBuffer deleteFrom, int deleteFromOffset, int deleteFromLength) {
        TaintData[] deleteFromData = TaintBackend.getTaintData(deleteFrom);

        if (deleteFromData != null) {
            TaintData[] newCopy = TaintBackend.delete(deleteFromData, deleteFromOffset, deleteFromLength, deleteFrom.capacity());

            if (newCopy != null) {
                TaintBackend.setTaintData(deleteFrom, newCopy);
            } else if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(deleteFrom);
            }
        }
    }

    /**
     * Resizing is skipped for untainted buffers; identity decides whether a new array must be
     * attached.
     */
    static void resize(StringBuffer resizeFrom) {
        TaintData[] resizeFromData = TaintBackend.getTaintData(resizeFrom);
        if (resizeFromData != null) {
            TaintData[] newCopy = TaintBackend.resize(resizeFromData, resizeFrom.capacity());

            if (newCopy != resizeFromData) {
                TaintBackend.setTaintData(resizeFrom, newCopy);
            } else if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(resizeFrom);
            }
        }
    }

    /**
     * Runs even when only the target has taint, so that its array can follow a raised capacity
     * while the appended range is written.
     */
    static void append(String copyFrom, int copyFromOffset, StringBuffer copyTo, int copyToOffset, int copyToLength) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(copyFromData, copyFromOffset, copyToData, copyToOffset, copyToLength, copyTo.capacity(), copyTo);
        }
    }

    static void append(StringBuffer copyFrom, int copyFromOffset, StringBuffer copyTo, int copyToOffset, int copyToLength) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(copyFromData, copyFromOffset, copyToData, copyToOffset, copyToLength, copyTo.capacity(), copyTo);
        }
    }

    static void append(StringBuilder copyFrom, int copyFromOffset, StringBuffer copyTo, int copyToOffset, int copyToLength) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(copyFromData, copyFromOffset, copyToData, copyToOffset, copyToLength, copyTo.capacity(), copyTo);
        }
    }

    static void append(char[] copyFrom, int copyFromOffset, StringBuffer copyTo, int copyToOffset, int copyToLength) {
        TaintData[] copyFromData = TaintBackend.getTaintData(copyFrom);
        TaintData[] copyToData = TaintBackend.getTaintData(copyTo);

        if (copyFromData != null || copyToData != null) {
            appendCommon(copyFromData, copyFromOffset, copyToData, copyToOffset, copyToLength, copyTo.capacity(), copyTo);
        }
    }

    /**
     * TaintBackend.copy writes appendToLength entries from the source into the target at
     * appendToOffset, sized to the buffer's current capacity; a non-null result is a new array to
     * attach.
     */
    static void appendCommon(TaintData[] appendFromData, int appendFromOffset, TaintData[] appendToData,
                             int appendToOffset, int appendToLength, int capacity, StringBuffer appendTo) {
        TaintData[] newData = TaintBackend.copy(appendFromData, appendFromOffset, appendToData, appendToOffset,
                appendToLength, appendTo.capacity());

        if (newData != null) {
            TaintBackend.setTaintData(appendTo, newData);
        } else if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(appendTo);
        }
    }
}
