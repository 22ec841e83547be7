/*
 * Copies taint data from the source of a String, StringBuilder or StringBuffer constructor onto
 * the newly built object. String, builder and buffer sources go through the copy and append
 * helpers of the string, builder and buffer trampolines. Char and byte array sources fetch the
 * array's TaintData[] from TaintBackend, clone the needed range and attach it to the new String.
 * Every overload does nothing for empty input, and the array overloads do nothing when the array
 * has no taint data. Byte sources copy taint only when the byte count equals the new string's
 * length, so that positions line up one to one.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * Overrides the constructor hooks of StringConstructorTrampoline; each initImpl receives the
 * already built object together with the constructor's arguments.
 */
public class CommonStringConstructorTrampolineImpl extends StringConstructorTrampoline {

    /* ------------------------------------
     * initialization from a String (1 impl)
     * ------------------------------------
     */

    @Override
    protected final void initImpl(String newString, String param) {
        // copy string's taint data, if any:
        int paramLength = param.length();
        // An empty source has no positions to copy, so the helper call is skipped.
        if (paramLength > 0) {
            CommonStringTrampolineImpl.copy(param, 0, paramLength, newString);
        }
    }

    /* ----------------------------------------------
     * intialization from a StringBuilder (1 impl)
     * ----------------------------------------------
     */

    @Override
    protected final void initImpl(String newString, StringBuilder param) {
        // copy builder's taint data, if any:
        int paramLength = param.length();
        // The builder's length, not its capacity, bounds the copy, so only chars in use carry
        // their taint over.
        if (paramLength > 0) {
            CommonStringTrampolineImpl.copy(param, 0, paramLength, newString);
        }
    }

    /* ----------------------------------------------
     * intialization from a StringBuffer (1 impl)
     * ----------------------------------------------
     */

    @Override
    protected final void initImpl(String newString, StringBuffer param) {
        // copy buffer's taint data, if any:
        int paramLength = param.length();
        // Same rule for a buffer: positions 0 up to its length map onto the same positions of the
        // new string.
        if (paramLength > 0) {
            CommonStringTrampolineImpl.copy(param, 0, paramLength, newString);
        }
    }

    /* ----------------------------------------------
     * intialization from a char[] (2 impls)
     * ----------------------------------------------
     */

    @Override
    protected void initImpl(String newString, char[] chars) {
        // copy array's taint data, if any (cloned taint data):
        if (chars.length > 0) {
            // A null result means the array has no taint data, and nothing is set on the new
            // string.
            TaintData[] data = TaintBackend.getTaintData(chars);
            if (data != null) {
                // The whole array length is taken, as the string is built from every element.
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, chars.length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /**
     * The new string covers chars[off] to chars[off + length - 1], so taint is taken from that
     * slice; with off 2 and length 3, entries 2, 3 and 4 are cloned and become positions 0, 1 and
     * 2 of the string.
     */
    @Override
    protected void initImpl(String newString, char[] chars, int off, int length) {
        // copy the range's taint data, if any (cloned taint data):
        if (length > 0) {
            TaintData[] data = TaintBackend.getTaintData(chars);
            // An off at or past the end of the taint array leaves the string without taint, since
            // no entries exist there to copy.
            if (data != null && off < data.length) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /* ----------------------------------------------
     * intialization from a byte[] (8 impls)
     * taint data is only copied when the byte count equals the string's length
     * ----------------------------------------------
     */

    @Override
    protected void initImpl(String newString, byte[] bytes) {
        // A byte count equal to the string length is taken to mean each byte became one char, as
        // with a single-byte charset, so byte taint maps straight onto char positions; 6 bytes
        // decoding to 2 chars fail this test and nothing is copied.
        if (bytes.length > 0 && bytes.length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /**
     * Same length test and full-array clone as the plain byte overload.
     */
    @Override
    protected void initImpl(String newString, byte[] bytes, int highByte) {
        if (bytes.length > 0 && bytes.length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int off, int length) {
        // Here the slice length, not the whole array, must equal the string length; off 4 and
        // length 5 into a 5-char string clone taint entries 4 to 8.
        if (length > 0 && length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null && off < data.length) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /**
     * Same slice rule as the overload above.
     */
    @Override
    protected void initImpl(String newString, byte[] bytes, int highByte, int off, int length) {
        if (length > 0 && length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null && off < data.length) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /**
     * Taint follows the same equal-length rule whatever charset was named.
     */
    @Override
    protected void initImpl(String newString, byte[] bytes, String charset) {
        if (bytes.length > 0 && bytes.length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, Charset charset) {
        if (bytes.length > 0 && bytes.length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /**
     * Slice with a charset name: taint is copied only if length equals the string length and off
     * lies within the taint array.
     */
    @Override
    protected void initImpl(String newString, byte[] bytes, int off, int length, String charset) {
        if (length > 0 && length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null && off < data.length) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int off, int length, Charset charset) {
        if (length > 0 && length == newString.length()) {
            TaintData[] data = TaintBackend.getTaintData(bytes);
            if (data != null && off < data.length) {
                TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
                TaintBackend.setTaintDataDeprecated(newString, cloned);
            }
        }
    }

    /* ---------------------------------------------
     * initialization from a String (1 impl)
     * ---------------------------------------------
     */

    @Override
    protected final void initImpl(StringBuilder newBuilder, String param) {
        // copy string's taint data, if any:
        int paramLength = param.length();
        // Both offsets are 0, so taint of param's first paramLength chars goes to the same
        // positions at the start of the new builder.
        if (paramLength > 0) {
            CommonStringBuilderTrampolineImpl.append(param, 0, newBuilder, 0, paramLength);
        }
    }

    /* ---------------------------------------------
     * intialization from a StringBuilder (1 impl)
     * ---------------------------------------------
     */

    @Override
    protected final void initImpl(StringBuilder newBuilder, StringBuilder param) {
        // copy builder's taint data, if any:
        int paramLength = param.length();
        // A builder source feeds the builder append helper with the same zero offsets.
        if (paramLength > 0) {
            CommonStringBuilderTrampolineImpl.append(param, 0, newBuilder, 0, paramLength);
        }
    }

    /* ---------------------------------------------
     * intialization from a StringBuffer (1 impl)
     * ---------------------------------------------
     */

    @Override
    protected final void initImpl(StringBuilder newBuilder, StringBuffer param) {
        // copy buffer's taint data, if any:
        int paramLength = param.length();
        if (paramLength > 0) {
            CommonStringBuilderTrampolineImpl.append(param, 0, newBuilder, 0, paramLength);
        }
    }

    /* ---------------------------------------------
     * initialization from a String (1 impl)
     * ---------------------------------------------
     */

    @Override
    protected final void initImpl(StringBuffer newBuffer, String param) {
        // copy string's taint data, if any:
        int paramLength = param.length();
        // Buffer targets use the buffer trampoline's append instead of the builder's, with the
        // same zero offsets and length.
        if (paramLength > 0) {
            CommonStringBufferTrampolineImpl.append(param, 0, newBuffer, 0, paramLength);
        }
    }

    /* ---------------------------------------------
     * intialization from a StringBuilder (1 impl)
     * ---------------------------------------------
     */

    @Override
    protected final void initImpl(StringBuffer newBuffer, StringBuilder param) {
        // copy builder's taint data, if any:
        int paramLength = param.length();
        if (paramLength > 0) {
            CommonStringBufferTrampolineImpl.append(param, 0, newBuffer, 0, paramLength);
        }
    }

    /* ---------------------------------------------
     * intialization from a StringBuffer (1 impl)
     * ---------------------------------------------
     */

    @Override
    protected final void initImpl(StringBuffer newBuffer, StringBuffer param) {
        // copy buffer's taint data, if any:
        int paramLength = param.length();
        // Buffer to buffer follows the same pattern as the other builder and buffer targets.
        if (paramLength > 0) {
            CommonStringBufferTrampolineImpl.append(param, 0, newBuffer, 0, paramLength);
        }
    }
}
