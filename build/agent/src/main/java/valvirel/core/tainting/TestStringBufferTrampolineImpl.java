package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringBufferTrampoline;

/**
 * Runs each StringBuffer operation on a plain copy of the buffer and with the tainting implementation,
 * and compares the results (enabled by the tainting test option).
 */
public class TestStringBufferTrampolineImpl extends FastStringBufferTrampoline {

    /**
     * Stays null until test is called.
     */
    CommonStringBufferTrampolineImpl taintImpl;

    public TestStringBufferTrampolineImpl() {
        // Construction reports a self-test failure unless this instance is the one getImpl returns.
        if (getImpl() != this)
            BuiltInSelfTest.TAINTING.fail("testing error");

        ConsoleLogger.warning("tainted java.lang.StringBuffer testing is enabled");
    }

    public final void test(CommonStringBufferTrampolineImpl impl) {
        if (taintImpl != null)
            BuiltInSelfTest.TAINTING.fail("testing error");
        taintImpl = impl;
    }

    @Override
    protected final StringBuffer append_StringImpl(StringBuffer buffer, String text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(text);
        try {
            StringBuffer ret = taintImpl.append_StringImpl(buffer, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append((CharSequence) text);
        try {
            StringBuffer ret = taintImpl.append_StringBufferImpl(buffer, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence sequence) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(sequence);
        try {
            StringBuffer ret = taintImpl.append_CharSequenceImpl(buffer, sequence);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append((CharSequence) text);
        try {
            StringBuffer ret = taintImpl.append_StringBuilderImpl(buffer, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence sequence, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(sequence, start, end);
        try {
            StringBuffer ret = taintImpl.append_CharSequenceImpl(buffer, sequence, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_StringImpl(StringBuffer buffer, String text, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(text, start, end);
        try {
            StringBuffer ret = taintImpl.append_StringImpl(buffer, text, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder text, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append((CharSequence) text, start, end);
        try {
            StringBuffer ret = taintImpl.append_StringBuilderImpl(buffer, text, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer text, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append((CharSequence) text, start, end);
        try {
            StringBuffer ret = taintImpl.append_StringBufferImpl(buffer, text, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_charArrayImpl(StringBuffer buffer, char[] chars) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(chars);
        try {
            StringBuffer ret = taintImpl.append_charArrayImpl(buffer, chars);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_charArrayImpl(StringBuffer buffer, char[] chars, int offset, int length) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(chars, offset, length);
        try {
            StringBuffer ret = taintImpl.append_charArrayImpl(buffer, chars, offset, length);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_booleanImpl(StringBuffer buffer, boolean value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(value);
        try {
            StringBuffer ret = taintImpl.append_booleanImpl(buffer, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_charImpl(StringBuffer buffer, char value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(value);
        try {
            StringBuffer ret = taintImpl.append_charImpl(buffer, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_intImpl(StringBuffer buffer, int value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(value);
        try {
            StringBuffer ret = taintImpl.append_intImpl(buffer, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_longImpl(StringBuffer buffer, long value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(value);
        try {
            StringBuffer ret = taintImpl.append_longImpl(buffer, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_floatImpl(StringBuffer buffer, float value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(value);
        try {
            StringBuffer ret = taintImpl.append_floatImpl(buffer, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer append_doubleImpl(StringBuffer buffer, double value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.append(value);
        try {
            StringBuffer ret = taintImpl.append_doubleImpl(buffer, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer appendCodePointImpl(StringBuffer buffer, int codePoint) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.appendCodePoint(codePoint);
        try {
            StringBuffer ret = taintImpl.appendCodePointImpl(buffer, codePoint);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer deleteImpl(StringBuffer buffer, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.delete(start, end);
        try {
            StringBuffer ret = taintImpl.deleteImpl(buffer, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer deleteCharAtImpl(StringBuffer buffer, int index) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.deleteCharAt(index);
        try {
            StringBuffer ret = taintImpl.deleteCharAtImpl(buffer, index);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer replace_StringImpl(StringBuffer buffer, int start, int end, String text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.replace(start, end, text);
        try {
            StringBuffer ret = taintImpl.replace_StringImpl(buffer, start, end, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] chars, int offset, int length) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, chars, offset, length);
        try {
            StringBuffer ret = taintImpl.insert_charArrayImpl(buffer, index, chars, offset, length);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int index, CharSequence sequence) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, sequence);
        try {
            StringBuffer ret = taintImpl.insert_CharSequenceImpl(buffer, index, sequence);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_StringImpl(StringBuffer buffer, int index, String text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, text);
        try {
            StringBuffer ret = taintImpl.insert_StringImpl(buffer, index, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int index, StringBuilder text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, (CharSequence) text);
        try {
            StringBuffer ret = taintImpl.insert_StringBuilderImpl(buffer, index, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_StringBufferImpl(StringBuffer buffer, int index, StringBuffer text) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, (CharSequence) text);
        try {
            StringBuffer ret = taintImpl.insert_StringBufferImpl(buffer, index, text);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] chars) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, chars);
        try {
            StringBuffer ret = taintImpl.insert_charArrayImpl(buffer, index, chars);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int index, CharSequence sequence, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, sequence, start, end);
        try {
            StringBuffer ret = taintImpl.insert_CharSequenceImpl(buffer, index, sequence, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_StringImpl(StringBuffer buffer, int index, String text, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, text, start, end);
        try {
            StringBuffer ret = taintImpl.insert_StringImpl(buffer, index, text, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int index, StringBuilder text, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, (CharSequence) text, start, end);
        try {
            StringBuffer ret = taintImpl.insert_StringBuilderImpl(buffer, index, text, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_StringBufferImpl(StringBuffer buffer, int index, StringBuffer text, int start, int end) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, (CharSequence) text, start, end);
        try {
            StringBuffer ret = taintImpl.insert_StringBufferImpl(buffer, index, text, start, end);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_booleanImpl(StringBuffer buffer, int index, boolean value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, value);
        try {
            StringBuffer ret = taintImpl.insert_booleanImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_charImpl(StringBuffer buffer, int index, char value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, value);
        try {
            StringBuffer ret = taintImpl.insert_charImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_intImpl(StringBuffer buffer, int index, int value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, value);
        try {
            StringBuffer ret = taintImpl.insert_intImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_longImpl(StringBuffer buffer, int index, long value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, value);
        try {
            StringBuffer ret = taintImpl.insert_longImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_floatImpl(StringBuffer buffer, int index, float value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, value);
        try {
            StringBuffer ret = taintImpl.insert_floatImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer insert_doubleImpl(StringBuffer buffer, int index, double value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.insert(index, value);
        try {
            StringBuffer ret = taintImpl.insert_doubleImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final StringBuffer reverseImpl(StringBuffer buffer) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.reverse();
        try {
            StringBuffer ret = taintImpl.reverseImpl(buffer);
            TaintDebugger.testEquals(expected, buffer);
            return ret;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final String toStringImpl(StringBuffer buffer) {
        String ret = buffer.toString();
        try {
            String retTaint = taintImpl.toStringImpl(buffer);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final String substringImpl(StringBuffer buffer, int start, int end) {
        String ret = buffer.substring(start, end);
        try {
            String retTaint = taintImpl.substringImpl(buffer, start, end);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final CharSequence subSequenceImpl(StringBuffer buffer, int start, int end) {
        CharSequence ret = buffer.subSequence(start, end);
        try {
            CharSequence retTaint = taintImpl.subSequenceImpl(buffer, start, end);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final String substringImpl(StringBuffer buffer, int start) {
        String ret = buffer.substring(start);
        try {
            String retTaint = taintImpl.substringImpl(buffer, start);
            TaintDebugger.testEquals(ret, retTaint);
            return retTaint;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void setCharAtImpl(StringBuffer buffer, int index, char value) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.setCharAt(index, value);
        try {
            taintImpl.setCharAtImpl(buffer, index, value);
            TaintDebugger.testEquals(expected, buffer);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void setLengthImpl(StringBuffer buffer, int newLength) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.setLength(newLength);
        try {
            taintImpl.setLengthImpl(buffer, newLength);
            TaintDebugger.testEquals(expected, buffer);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void trimToSizeImpl(StringBuffer buffer) {
        StringBuffer expected = new StringBuffer(buffer);
        expected.trimToSize();
        try {
            taintImpl.trimToSizeImpl(buffer);
            TaintDebugger.testEquals(expected, buffer);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected final void getCharsImpl(StringBuffer from, int fromOffset, int fromEnd, char[] to, int toOffset) {
        StringBuffer expected = new StringBuffer(from);
        expected.getChars(fromOffset, fromEnd, to, toOffset);
        try {
            taintImpl.getCharsImpl(from, fromOffset, fromEnd, to, toOffset);
            TaintDebugger.testEquals(expected, from);
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }
}
