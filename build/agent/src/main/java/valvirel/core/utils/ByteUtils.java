/*
 * Searches byte arrays for byte sequences and recognises ASCII whitespace bytes. Every search
 * rejects a null array or a token longer than the array. When the two lengths are equal it does a
 * single comparison at offset 0. Otherwise it walks offsets through the private matches helper.
 * startsWith and nextNonWhitespaceIndex classify bytes through the nested Whitespace class, which
 * the public isWhitespace overloads also expose.
 */
package valvirel.core.utils;

public class ByteUtils {
	/**
	 * Sentinel returned by the searches; contains treats any index above it, so 0 or more, as a
	 * hit.
	 */
	public static final int NOT_FOUND = -1;

	public static boolean contains(byte[] bytes, byte[] token) {
		return indexOf(bytes, token, 0) > NOT_FOUND;
	}

	public static boolean contains(byte[] bytes, byte[] token, int from) {
		return indexOf(bytes, token, from) > NOT_FOUND;
	}

	/**
	 * Leading whitespace in bytes is skipped before comparing, so " \tGET" starts with "GET":
	 * indices 0 and 1 are passed over and the match is tried at 2. Whitespace is not skipped when
	 * the lengths are equal.
	 */
	public static boolean startsWith(byte[] bytes, byte[] token) {
		if (bytes == null) {
			return false;
		}
		if (token.length > bytes.length) {
			return false;
		}
		if (token.length == bytes.length) {
			return matches(token, 0, bytes);
		}
		for (int i = 0; i < bytes.length; i++) {
			// Stops once token no longer fits after i, so matches never reads past the end.
			if (i + token.length > bytes.length) {
				return false;
			}
			if (isWhitespace(bytes[i])) {
				continue;
			}
			return matches(bytes, i, token);
		}
		return false;
	}
	
	public static int indexOf(byte[] bytes, byte[] token) {
		return indexOf(bytes, token, 0);
	}

	public static int indexOf(byte[] bytes, byte[] token, int from) {
		if (bytes == null) {
			return NOT_FOUND;
		}
		if (token.length > bytes.length) {
			return NOT_FOUND;
		}
		if (token.length == bytes.length) {
			return matches(token, 0, bytes) ? 0 : NOT_FOUND; 
		}
		// Example: bytes "abcabc", token "ca", from 0: offsets 0 and 1 fail and 2 is returned.
		for (int i = from; i < bytes.length; i++) {
			if (i + token.length > bytes.length) {
				return NOT_FOUND;
			}
			if (matches(bytes, i, token)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	public static int lastIndexOf(byte[] bytes, byte[] token) {
		if (bytes == null) {
			return NOT_FOUND;
		}
		if (token.length > bytes.length) {
			return NOT_FOUND;
		}
		if (token.length == bytes.length) {
			return matches(token, 0, bytes) ? 0 : NOT_FOUND; 
		}
		// Starts at the last offset where token still fits, so for 6 bytes and a 2-byte token it
		// starts at 4; the first match found going down is the rightmost.
		for (int i = bytes.length - token.length; i >= 0; i--) {
			if (matches(bytes, i, token)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Does no bounds check, so callers must ensure offset plus token.length is at most
	 * bytes.length.
	 */
	private static boolean matches(byte[] bytes, int offset, byte[] token) {
		for (int subIndex = 0; subIndex < token.length; subIndex++) {
			if (bytes[offset + subIndex] != token[subIndex]) {
				return false;
			}
		}
		return true;
	}

	public static int nextNonWhitespaceIndex(byte[] bytes, int from) {
		if (bytes == null) {
			return NOT_FOUND;
		}
		// Returns NOT_FOUND when only whitespace remains or when from is at or past the end.
		for (int i = from; i < bytes.length; i++) {
			if (isWhitespace(bytes[i])) {
				continue;
			}
			return i;
		}
		return NOT_FOUND;
	}

	// Whitespace

	public static boolean isWhitespace(final byte b) {
		return Whitespace.isWhitespace(b);
	}

	public static boolean isWhitespace(final byte[] b) {
		return Whitespace.isWhitespace(b);
	}


	private static class Whitespace {
		private static final byte SPACE = " ".getBytes()[0];
		private static final byte NL = "\n".getBytes()[0];
		private static final byte CR = "\r".getBytes()[0];
		private static final byte TAB = "\t".getBytes()[0];
		private static final byte FORM_FEED = "\f".getBytes()[0];
		/**
		 * Java has no escape for vertical tab, so it is given as a number.
		 */
		private static final byte VTAB = 0x0B;

		private static boolean isWhitespace(final byte b) {
			if (SPACE == b || NL == b || CR == b || TAB == b || FORM_FEED == b || VTAB == b) {
				return true;
			}
			return false;
		}

		private static boolean isWhitespace(final byte[] b) {
			// A null array counts as whitespace, and so does an empty one, since the loop then
			// never runs.
			if (b == null) {
				return true;
			}
			for (final byte element : b) {
				if (isWhitespace(element) == false) {
					return false;
				}
			}
			return true;
		}

	}



}
