package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.URLCoderTrampoline;
import valvirel.core.utils.ArraysUtils;

/**
 * Class replacing methods from URLCoder declared in rt.jar.
 *
 *
 */
public class URLCoderTrampolineImpl extends URLCoderTrampoline {

    /**
     * Each field stays null when its class cannot be loaded, and the sun.misc BASE64 hooks below
     * then return their result without taint.
     */
    private static final Class BASE64_ENCODER;
    private static final Class BASE64_DECODER;

    static {
        Class encoder = null;
        try {
            // The false argument loads the class without running its static initializer.
            encoder = Class.forName("sun.misc.BASE64Encoder", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            // ignore...
        }
        BASE64_ENCODER = encoder;
        Class decoder = null;
        try {
            decoder = Class.forName("sun.misc.BASE64Decoder", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            // ignore...
        }
        BASE64_DECODER = decoder;
    }

    /**
     * Wrappers so every URL and ParseUtil hook reaches the backend through one place.
     */
    TaintData[] getTaintData(final String string) {
        return TaintBackend.getTaintData(string);
    }

    String newTaintedString(final String string, final TaintData[] newTaintData) {
        return TaintBackend.newTaintedString(string, newTaintData);
    }

    /**
     * Propagate tainting from plain to URL encoded string.
     *
     * It's useful to browse following JDK code when reading this method:
     * java.net.URLEncoder.encode(String s, String enc)
     *
     * @param original The plain text to encode.
     * @param env The encoding (i.e "UTF-8").
     * @param result The encoded string (returned by replaced encode method).
     * @return Encoded string with propagated taint.
     */
    @Override
    protected String URLEncoder_encodeImpl(String original, String env, String result) {
        // Null taint data means the input is untainted, so the result is passed through unchanged.
        final TaintData[] originalTaintData = getTaintData(original);
        if (originalTaintData == null) {
            return result;
        }
        // When encoding changed nothing, the original already carries its taint and has the same
        // content, so it is returned instead of building a new string.
        if (original.equals(result)) {
            return original;
        }

        // A propagation failure must never break the encode call. The self-test may report it, and
        // otherwise the untainted result is returned.
        try {
            final TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromPlainToEncode(originalTaintData,
                    original, result, env);
            return newTaintedString(result, newTaintData);
        } catch (Exception e) {
            BuiltInSelfTest.TAINTING.failIfEnabled(e);
            return result;
        }
    }

    /**
     * Propagate tainting from URL encoded string to plain string.
     *
     * It's useful to browse following JDK code when reading this method:
     * java.net.URLDecoder.decode(String s, String enc)
     *
     * @param encoded The URL encoded string.
     * @param env The encoding (i.e "UTF-8").
     * @param result The decoded string (as returned by replaced decode method).
     * @return Decoded string with propagated taint.
     */
    @Override
    protected String URLDecoder_decodeImpl(String encoded, String env, String result) {
        // Same rules as encoding: no taint means pass-through, equal text reuses the tainted
        // input, and failures fall back to the untainted result.
        final TaintData[] encodedTaintData = getTaintData(encoded);
        if (encodedTaintData == null) {
            return result;
        }
        if (encoded.equals(result)) {
            return encoded;
        }

        try {
            final TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncodeToDecode(encodedTaintData,
                    encoded, result, env);
            return newTaintedString(result, newTaintData);
        } catch (Exception e) {
            BuiltInSelfTest.TAINTING.failIfEnabled(e);
            return result;
        }
    }

    /**
     * Propagate tainting from plain to URL encoded string.
     *
     * It's useful to browse following JDK code when reading this method:
     * java.net.ParseUtil#encodePath(String, boolean)
     *
     * @param original The plain text to encode.
     * @param flag The flag passed to the replaced method.
     * @param result The encoded string (returned by replaced encode method).
     * @return Encoded string with propagated taint.
     */
    @Override
    protected String ParseUtil_encodePathImpl(String original, boolean flag, String result) {
        // The replaced method takes no encoding argument, so propagation assumes UTF-8.
        final TaintData[] originalTaintData = getTaintData(original);
        if (originalTaintData == null) {
            return result;
        }
        if (original.equals(result)) {
            return original;
        }

        try {
            final TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromPlainToEncode(originalTaintData,
                    original, result, "UTF-8");
            return newTaintedString(result, newTaintData);
        } catch (Exception e) {
            BuiltInSelfTest.TAINTING.failIfEnabled(e);
            return result;
        }
    }

    /**
     * Propagate tainting from URL encoded string to plain string.
     *
     * It's useful to browse following JDK code when reading this method:
     * java.net.ParseUtil#decode(String s)
     *
     * @param encoded The URL encoded string.
     * @param result The decoded string (as returned by replaced decode method).
     * @return Decoded string with propagated taint.
     */
    @Override
    protected String ParseUtil_decodeImpl(String encoded, String result) {
        // The replaced method takes no encoding argument, so propagation assumes UTF-8.
        final TaintData[] encodedTaintData = getTaintData(encoded);
        if (encodedTaintData == null) {
            return result;
        }
        if (encoded.equals(result)) {
            return encoded;
        }

        try {
            final TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncodeToDecode(encodedTaintData,
                    encoded, result, "UTF-8");
            return newTaintedString(result, newTaintData);
        } catch (Exception e) {
            BuiltInSelfTest.TAINTING.failIfEnabled(e);
            return result;
        }
    }

    /**
     * Maps taint by position. Entries at indexes the input also has are copied, and any longer
     * tail repeats the last input entry. Example: 3 input bytes encoded to 4 characters give
     * output entry 3 the taint of input entry 2. The input must be non-empty, because index length
     * - 1 is read, so callers check length > 0 first.
     */
    private static TaintData[] cloneForEncode(final TaintData[] inputData, final int returnDataLength) {
    	final TaintData[] newTaintData = CommonTaintTrampolineImpl.copyOfRange(inputData, 0, returnDataLength);
    	if (newTaintData.length > inputData.length) {
    		ArraysUtils.fill(newTaintData, inputData.length, newTaintData.length, inputData[inputData.length - 1]);
    	}
    	return newTaintData;
    }

    /**
     * Maps taint by position and keeps the first returnDataLength entries. Unlike cloneForEncode,
     * there is no fill past the input end.
     */
    private static TaintData[] cloneForDecode(final TaintData[] inputData, final int returnDataLength) {
    	return CommonTaintTrampolineImpl.copyOfRange(inputData, 0, returnDataLength);
    }

    @Override
    protected byte[] ApacheBase64_encodeBase64Impl(byte[] inputData, byte[] returnData) {
        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        // An empty taint array is treated like no taint, which also keeps cloneForEncode from
        // reading index -1.
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForEncode(taintData, returnData.length);
            TaintBackend.setTaintData(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected byte[] ApacheBase64_decodeBase64Impl(byte[] inputData, byte[] returnData) {
        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForDecode(taintData, returnData.length);
            TaintBackend.setTaintData(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_encodeImpl(byte[] inputData, byte[] returnData) {
        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForEncode(taintData, returnData.length);
            TaintBackend.setTaintData(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected String JavaBase64_encodeToStringImpl(byte[] inputData, String returnData) {
        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForEncode(taintData, returnData.length());
            TaintBackend.setTaintDataDeprecated(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_decodeImpl(byte[] inputData, byte[] returnData) {
        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForDecode(taintData, returnData.length);
            TaintBackend.setTaintData(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_decodeImpl(String inputData, byte[] returnData) {
        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForDecode(taintData, returnData.length);
            TaintBackend.setTaintData(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected String JavaBASE64Encoder_encodeImpl(Object thisRef, byte[] inputData, String returnData) {
        // Taint is propagated only when the receiver is a sun.misc.BASE64Encoder or a subclass of
        // it, and only when that class exists. Otherwise the result is returned untouched.
        if (thisRef == null || BASE64_ENCODER == null || !BASE64_ENCODER.isAssignableFrom(thisRef.getClass())) {
            return returnData;
        }

        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForEncode(taintData, returnData.length());
            TaintBackend.setTaintDataDeprecated(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected String JavaBASE64Encoder_encodeBufferImpl(Object thisRef, byte[] inputData, String returnData) {
        if (thisRef == null || BASE64_ENCODER == null || !BASE64_ENCODER.isAssignableFrom(thisRef.getClass())) {
            return returnData;
        }

        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForEncode(taintData, returnData.length());
            TaintBackend.setTaintDataDeprecated(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected byte[] JavaBASE64Decoder_decodeBufferImpl(Object thisRef, String inputData, byte[] returnData) {
        // Taint is propagated only when the receiver is a sun.misc.BASE64Decoder or a subclass of
        // it, and only when that class exists.
        if (thisRef == null || BASE64_DECODER == null || !BASE64_DECODER.isAssignableFrom(thisRef.getClass())) {
            return returnData;
        }

        final TaintData[] taintData = TaintBackend.getTaintData(inputData);
        if (taintData != null && taintData.length > 0) {
            final TaintData[] newTaintData = cloneForDecode(taintData, returnData.length);
            TaintBackend.setTaintData(returnData, newTaintData);
        }
        return returnData;
    }

    @Override
    protected String DefaultEncoder_encodeForSQLImpl(String input, String returnData) {
        if (input == null || returnData == null) return returnData;

        // This is a reference comparison. If the encoder handed back the input instance itself,
        // that string already holds its own taint and is left as is.
        if (input != returnData) {
            final TaintData[] taintData = TaintBackend.getTaintData(input);
            if (taintData != null && taintData.length > 0) {
                final TaintData[] newTaintData = cloneForEncode(taintData, returnData.length());
                returnData = TaintBackend.newTaintedString(returnData, newTaintData);
            }
        }

        return returnData;
    }
}
