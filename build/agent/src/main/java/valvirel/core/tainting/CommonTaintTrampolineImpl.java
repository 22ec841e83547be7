/*
 * Forwards every taint query and clear for strings, builders, buffers and char or byte arrays to
 * TaintBackend, and every host-versus-tainted equality check to TaintDebugger. Subclasses only
 * supply the masks and the test flag that go to TaintTrampoline. Each override is final, so that
 * routing cannot change further down the hierarchy. The static copyOfRange builds a sub-range of a
 * TaintData array and accepts a source that is shorter than the requested range, leaving the
 * missing tail as nulls.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.TaintTrampoline;

public abstract class CommonTaintTrampolineImpl extends TaintTrampoline {
    /**
     * Returns an array of exactly to - from slots; a to below from makes the allocation throw
     * NegativeArraySizeException before anything is copied.
     */
    public static TaintData[] copyOfRange(final TaintData[] taintData, final int from, final int to) {
        final int newTaintDataLength = to - from;
        final TaintData[] newTaintData = new TaintData[newTaintDataLength];
        // The source length is passed in so the helper can clamp the copy instead of failing when
        // the range runs past the end.
        copyOfRangeImpl(taintData, from, to, taintData.length, newTaintData, newTaintDataLength);
        return newTaintData;
    }

    private static void copyOfRangeImpl(final TaintData[] taintData, final int from, final int to,
                                        final int taintDataLength, final TaintData[] newTaintData,
                                        final int newTaintDataLength) {
        // Three cases by start position: a start inside the source copies what exists, a start
        // exactly at the end copies nothing, and a start past the end is an error.
        if (from < taintDataLength) {
            // Example: source length 3, from 1, to 5 gives 4 slots; to exceeds 3, so only 3 - 1 =
            // 2 elements are copied into slots 0 and 1, and slots 2 and 3 stay null.
            System.arraycopy(taintData, from, newTaintData, 0,
                    to <= taintDataLength ? newTaintDataLength : taintDataLength - from);
        } else if (from > taintDataLength) {
            copyOfRangeError();
        }
        // Otherwise from == taintDataLength and nothing is copied
    }

    /**
     * Reports the bad range to the tainting self-test only when that test is enabled; the
     * ArrayIndexOutOfBoundsException below carries no message.
     */
    private static void copyOfRangeError() {
        if (BuiltInSelfTest.TAINTING.isEnabled()) {
            BuiltInSelfTest.TAINTING.fail("invalid copy range");
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    protected CommonTaintTrampolineImpl(final int hashCodeMask, final int charElementMask,
                                        final int byteElementMask, final boolean testTainting) {
        super(hashCodeMask, charElementMask, byteElementMask, testTainting);
    }

    /**
     * From here on each override only delegates to TaintBackend, and being final they keep every
     * check of this trampoline routed there.
     */
    @Override
    protected final boolean isNotTaintedImpl(char[] charArray) {
        return TaintBackend.isNotTainted(charArray);
    }

    @Override
    protected final boolean isNotTaintedImpl(byte[] byteArray) {
        return TaintBackend.isNotTainted(byteArray);
    }

    @Override
    protected final void clearTaintDataImpl(String string) {
        TaintBackend.clearTaintData(string);
    }

    @Override
    protected final boolean isTaintedImpl(String string) {
        return TaintBackend.isTainted(string);
    }

    @Override
    protected final boolean isTaintedImpl(StringBuilder stringBuilder) {
        return TaintBackend.isTainted(stringBuilder);
    }

    @Override
    protected final boolean isTaintedImpl(StringBuffer stringBuffer) {
        return TaintBackend.isTainted(stringBuffer);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string) {
        return TaintBackend.isNotTainted(string);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder stringBuilder) {
        return TaintBackend.isNotTainted(stringBuilder);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuffer stringBuffer) {
        return TaintBackend.isNotTainted(stringBuffer);
    }

    /**
     * The two-argument forms pass both values to TaintBackend in one call, so the pair is judged
     * there rather than by combining two single checks here.
     */
    @Override
    protected final boolean isNotTaintedImpl(String string1, String string) {
        return TaintBackend.isNotTainted(string1, string);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string, StringBuilder stringBuilder) {
        return TaintBackend.isNotTainted(string, stringBuilder);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string, StringBuffer stringBuffer) {
        return TaintBackend.isNotTainted(string, stringBuffer);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder stringBuilder1, StringBuffer stringBuffer) {
        return TaintBackend.isNotTainted(stringBuilder1, stringBuffer);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder stringBuilder1, StringBuilder stringBuilder) {
        return TaintBackend.isNotTainted(stringBuilder1, stringBuilder);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuffer stringBuffer1, StringBuffer stringBuffer) {
        return TaintBackend.isNotTainted(stringBuffer1, stringBuffer);
    }

    /**
     * The testEquals overloads hand the host value and its tainted counterpart to TaintDebugger;
     * the mixed overloads let a buffer or builder be compared against a String.
     */
    @Override
    protected final void testEquals(final String hostString, final String taintedString) {
        TaintDebugger.testEquals(hostString, taintedString);
    }

    @Override
    protected final void testEquals(final CharSequence hostSequence, final CharSequence taintedSequence) {
        TaintDebugger.testEquals(hostSequence, taintedSequence);
    }

    @Override
    protected final void testEquals(final String[] hostStrings, final String[] taintedStrings) {
        TaintDebugger.testEquals(hostStrings, taintedStrings);
    }

    @Override
    protected final void testEquals(final StringBuffer hostBuffer, final StringBuffer taintedBuffer) {
        TaintDebugger.testEquals(hostBuffer, taintedBuffer);
    }

    @Override
    protected final void testEquals(final StringBuilder hostBuilder, final StringBuilder taintedBuilder) {
        TaintDebugger.testEquals(hostBuilder, taintedBuilder);
    }

    @Override
    protected final void testEquals(final StringBuffer hostBuilder, final String taintedString) {
        TaintDebugger.testEquals(hostBuilder, taintedString);
    }

    @Override
    protected final void testEquals(final StringBuilder hostBuilder, final String taintedString) {
        TaintDebugger.testEquals(hostBuilder, taintedString);
    }
}
