package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * Runs each StringBuilder operation on a plain copy of the builder and with the tainting implementation,
 * and compares the results (enabled by the tainting test option).
 */
public class TestStringBuilderTrampolineImpl extends FastStringBuilderTrampoline {

    /**
     * Stays null until test is called.
     */
    CommonStringBuilderTrampolineImpl taintImpl;

    public TestStringBuilderTrampolineImpl() {
        // Construction reports a self-test failure unless this instance is the one getImpl returns.
        if (getImpl() != this)
            BuiltInSelfTest.TAINTING.fail("testing error");

        ConsoleLogger.warning("tainted java.lang.StringBuilder testing is enabled");
    }

    public final void test(CommonStringBuilderTrampolineImpl impl) {
        if (taintImpl != null)
            BuiltInSelfTest.TAINTING.fail("testing error");
        taintImpl = impl;
    }

    @Override
    protected final StringBuilder append_StringImpl(StringBuilder builder, String str) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(str);
        try {
            StringBuilder ret = taintImpl.append_StringImpl(builder, str);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer buffer) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append((CharSequence) buffer);
        try {
            StringBuilder ret = taintImpl.append_StringBufferImpl(builder, buffer);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence sequence) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(sequence);
        try {
            StringBuilder ret = taintImpl.append_CharSequenceImpl(builder, sequence);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder other) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append((CharSequence) other);
        try {
            StringBuilder ret = taintImpl.append_StringBuilderImpl(builder, other);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence sequence, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(sequence, start, end);
        try {
            StringBuilder ret = taintImpl.append_CharSequenceImpl(builder, sequence, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    public final StringBuilder append_StringImpl(StringBuilder builder, String charSequence, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(charSequence, start, end);
        try {
            StringBuilder ret = taintImpl.append_StringImpl(builder, charSequence, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    public final StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder charSequence, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(charSequence, start, end);
        try {
            StringBuilder ret = taintImpl.append_StringBuilderImpl(builder, charSequence, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer buffer, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append((CharSequence) buffer, start, end);
        try {
            StringBuilder ret = taintImpl.append_StringBufferImpl(builder, buffer, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_charArrayImpl(StringBuilder builder, char[] chars) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(chars);
        try {
            StringBuilder ret = taintImpl.append_charArrayImpl(builder, chars);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_charArrayImpl(StringBuilder builder, char[] chars, int offset, int length) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(chars, offset, length);
        try {
            StringBuilder ret = taintImpl.append_charArrayImpl(builder, chars, offset, length);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_booleanImpl(StringBuilder builder, boolean value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(value);
        try {
            StringBuilder ret = taintImpl.append_booleanImpl(builder, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_charImpl(StringBuilder builder, char value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(value);
        try {
            StringBuilder ret = taintImpl.append_charImpl(builder, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_intImpl(StringBuilder builder, int value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(value);
        try {
            StringBuilder ret = taintImpl.append_intImpl(builder, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_longImpl(StringBuilder builder, long value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(value);
        try {
            StringBuilder ret = taintImpl.append_longImpl(builder, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_floatImpl(StringBuilder builder, float value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(value);
        try {
            StringBuilder ret = taintImpl.append_floatImpl(builder, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder append_doubleImpl(StringBuilder builder, double value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.append(value);
        try {
            StringBuilder ret = taintImpl.append_doubleImpl(builder, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint) {
        StringBuilder expected = new StringBuilder(builder);
        expected.appendCodePoint(codePoint);
        try {
            StringBuilder ret = taintImpl.appendCodePointImpl(builder, codePoint);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder deleteImpl(StringBuilder builder, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.delete(start, end);
        try {
            StringBuilder ret = taintImpl.deleteImpl(builder, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder deleteCharAtImpl(StringBuilder builder, int index) {
        StringBuilder expected = new StringBuilder(builder);
        expected.deleteCharAt(index);
        try {
            StringBuilder ret = taintImpl.deleteCharAtImpl(builder, index);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String str) {
        StringBuilder expected = new StringBuilder(builder);
        expected.replace(start, end, str);
        try {
            StringBuilder ret = taintImpl.replace_StringImpl(builder, start, end, str);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] chars, int charsOffset, int charsLength) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, chars, charsOffset, charsLength);
        try {
            StringBuilder ret = taintImpl.insert_charArrayImpl(builder, index, chars, charsOffset, charsLength);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_CharSequenceImpl(StringBuilder builder, int index, CharSequence sequence) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, sequence);
        try {
            StringBuilder ret = taintImpl.insert_CharSequenceImpl(builder, index, sequence);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_StringImpl(StringBuilder builder, int index, String str) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, str);
        try {
            StringBuilder ret = taintImpl.insert_StringImpl(builder, index, str);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_StringBuilderImpl(StringBuilder builder, int index, StringBuilder other) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, (CharSequence) other);
        try {
            StringBuilder ret = taintImpl.insert_StringBuilderImpl(builder, index, other);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_StringBufferImpl(StringBuilder builder, int index, StringBuffer buffer) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, (CharSequence) buffer);
        try {
            StringBuilder ret = taintImpl.insert_StringBufferImpl(builder, index, buffer);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] chars) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, chars);
        try {
            StringBuilder ret = taintImpl.insert_charArrayImpl(builder, index, chars);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_CharSequenceImpl(StringBuilder builder, int index, CharSequence sequence, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, sequence, start, end);
        try {
            StringBuilder ret = taintImpl.insert_CharSequenceImpl(builder, index, sequence, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_StringImpl(StringBuilder builder, int index, String str, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, str, start, end);
        try {
            StringBuilder ret = taintImpl.insert_StringImpl(builder, index, str, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_StringBuilderImpl(StringBuilder builder, int index, StringBuilder other, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, (CharSequence) other, start, end);
        try {
            StringBuilder ret = taintImpl.insert_StringBuilderImpl(builder, index, other, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_StringBufferImpl(StringBuilder builder, int index, StringBuffer buffer, int start, int end) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, (CharSequence) buffer, start, end);
        try {
            StringBuilder ret = taintImpl.insert_StringBufferImpl(builder, index, buffer, start, end);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_booleanImpl(StringBuilder builder, int index, boolean value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, value);
        try {
            StringBuilder ret = taintImpl.insert_booleanImpl(builder, index, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_charImpl(StringBuilder builder, int index, char value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, value);
        try {
            StringBuilder ret = taintImpl.insert_charImpl(builder, index, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_intImpl(StringBuilder builder, int index, int value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, value);
        try {
            StringBuilder ret = taintImpl.insert_intImpl(builder, index, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_longImpl(StringBuilder builder, int index, long value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, value);
        try {
            StringBuilder ret = taintImpl.insert_longImpl(builder, index, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_floatImpl(StringBuilder builder, int index, float value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, value);
        try {
            StringBuilder ret = taintImpl.insert_floatImpl(builder, index, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder insert_doubleImpl(StringBuilder builder, int index, double value) {
        StringBuilder expected = new StringBuilder(builder);
        expected.insert(index, value);
        try {
            StringBuilder ret = taintImpl.insert_doubleImpl(builder, index, value);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuilder reverseImpl(StringBuilder builder) {
        StringBuilder expected = new StringBuilder(builder);
        expected.reverse();
        try {
            StringBuilder ret = taintImpl.reverseImpl(builder);
            TaintDebugger.testEquals(expected, builder);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    public final String toStringImpl(StringBuilder builder) {
        String ret = builder.toString();
        try {
            String retTaint = taintImpl.toStringImpl(builder);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final String substringImpl(StringBuilder builder, int start, int end) {
        String ret = builder.substring(start, end);
        try {
            String retTaint = taintImpl.substringImpl(builder, start, end);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final CharSequence subSequenceImpl(StringBuilder builder, int start, int end) {
        CharSequence ret = builder.subSequence(start, end);
        try {
            CharSequence retTaint = taintImpl.subSequenceImpl(builder, start, end);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final String substringImpl(StringBuilder builder, int start) {
        String ret = builder.substring(start);
        try {
            String retTaint = taintImpl.substringImpl(builder, start);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void setCharAtImpl(StringBuilder builder, int index, char ch) {
        StringBuilder expected = new StringBuilder(builder);
        expected.setCharAt(index, ch);
        try {
            taintImpl.setCharAtImpl(builder, index, ch);
            TaintDebugger.testEquals(expected, builder);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void setLengthImpl(StringBuilder builder, int newLength) {
        StringBuilder expected = new StringBuilder(builder);
        expected.setLength(newLength);
        try {
            taintImpl.setLengthImpl(builder, newLength);
            TaintDebugger.testEquals(expected, builder);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void trimToSizeImpl(StringBuilder builder) {
        StringBuilder expected = new StringBuilder(builder);
        expected.trimToSize();
        try {
            taintImpl.trimToSizeImpl(builder);
            TaintDebugger.testEquals(expected, builder);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void getCharsImpl(StringBuilder from, int fromOffset, int fromEnd, char[] to, int toOffset) {
        StringBuilder expected = new StringBuilder(from);
        expected.getChars(fromOffset, fromEnd, to, toOffset);
        try {
            taintImpl.getCharsImpl(from, fromOffset, fromEnd, to, toOffset);
            TaintDebugger.testEquals(expected, from);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }
}
