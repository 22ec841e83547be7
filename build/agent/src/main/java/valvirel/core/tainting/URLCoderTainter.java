package valvirel.core.tainting;

import java.nio.charset.Charset;

/**
 * Maps the taint data of a string to its URL encoded or URL decoded form: each character of the
 * result gets the taint of the character (or escape sequence) of the input it came from.
 */
final class URLCoderTainter {

    private URLCoderTainter() {
    }

    /**
     * @param taintData the taint data of original
     * @param original the plain string
     * @param encoded original URL encoded (with "%XX" escapes of the bytes in enc, '+' for space)
     * @param enc the name of the charset of the escapes
     * @return the taint data of encoded
     */
    static TaintData[] propagateTaintingFromPlainToEncode(TaintData[] taintData, String original, String encoded,
            String enc) {
        Charset charset = charset(enc);
        TaintData[] result = new TaintData[encoded.length()];
        int j = 0;
        for (int i = 0; i < original.length() && j < encoded.length(); i++) {
            char c = original.charAt(i);
            TaintData taint = get(taintData, i);
            int charCount = (Character.isHighSurrogate(c) && i + 1 < original.length()
                    && Character.isLowSurrogate(original.charAt(i + 1))) ? 2 : 1;
            int width;
            if (encoded.charAt(j) == '%') {
                width = 3 * original.substring(i, i + charCount).getBytes(charset).length;
            } else {
                width = charCount;
            }
            for (int k = 0; k < width && j < encoded.length(); k++) {
                result[j++] = taint == null ? null : taint.copy();
            }
            if (charCount == 2) {
                i++;
            }
        }
        return result;
    }

    /**
     * @param taintData the taint data of encoded
     * @param encoded the URL encoded string
     * @param decoded encoded URL decoded
     * @param enc the name of the charset of the escapes
     * @return the taint data of decoded
     */
    static TaintData[] propagateTaintingFromEncodeToDecode(TaintData[] taintData, String encoded, String decoded,
            String enc) {
        Charset charset = charset(enc);
        TaintData[] result = new TaintData[decoded.length()];
        int j = 0;
        int i = 0;
        while (i < encoded.length() && j < decoded.length()) {
            if (encoded.charAt(i) != '%') {
                TaintData taint = get(taintData, i);
                result[j++] = taint == null ? null : taint.copy();
                i++;
                continue;
            }
            // a run of escapes decodes to the characters of its bytes
            int start = i;
            byte[] bytes = new byte[(encoded.length() - i) / 3 + 1];
            int n = 0;
            while (i + 2 < encoded.length() && encoded.charAt(i) == '%') {
                int hi = Character.digit(encoded.charAt(i + 1), 16);
                int lo = Character.digit(encoded.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    break;
                }
                bytes[n++] = (byte) ((hi << 4) | lo);
                i += 3;
            }
            if (n == 0) {
                TaintData taint = get(taintData, i);
                result[j++] = taint == null ? null : taint.copy();
                i++;
                continue;
            }
            TaintData taint = firstTaint(taintData, start, i);
            int chars = new String(bytes, 0, n, charset).length();
            for (int k = 0; k < chars && j < decoded.length(); k++) {
                result[j++] = taint == null ? null : taint.copy();
            }
        }
        return result;
    }

    private static Charset charset(String enc) {
        try {
            return Charset.forName(enc);
        } catch (RuntimeException e) {
            return Charset.forName("UTF-8");
        }
    }

    private static TaintData get(TaintData[] taintData, int index) {
        return index < taintData.length ? taintData[index] : null;
    }

    private static TaintData firstTaint(TaintData[] taintData, int start, int end) {
        for (int i = start; i < end; i++) {
            TaintData taint = get(taintData, i);
            if (taint != null) {
                return taint;
            }
        }
        return null;
    }
}
