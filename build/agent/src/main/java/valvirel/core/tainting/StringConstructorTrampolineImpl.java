/*
 * Copies taint metadata from a constructor's argument onto the object that constructor has just
 * built, with one initImpl overload for each handled constructor signature. Text arguments go
 * through the shared copy or append helpers over their whole length. For char and byte arrays, the
 * taint array is read from TaintBackend, sliced to the range in use and stored on the new String.
 * Byte sources are carried over only when the byte count equals the string length, so each byte
 * maps to one character position. Empty input leaves the new object untouched.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.trampolines.StringConstructorTrampoline;

public final class StringConstructorTrampolineImpl extends StringConstructorTrampoline {

	/**
	 * Each call returns a new instance, and the class holds no state between calls.
	 */
	public static StringConstructorTrampoline getImpl() {
		return new StringConstructorTrampolineImpl();
	}
	
	// String

	protected void initImpl(final String newString, final String param) {
		// Nothing is copied for an empty argument. Otherwise the taint of positions 0 to length of
		// the argument is copied onto the new String.
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringTrampolineImpl.copy(param, 0, paramLength, newString);
		}
    }

	// StringBuilder

    protected void initImpl(final String newString, final StringBuilder param) {
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringTrampolineImpl.copy(param, 0, paramLength, newString);
		}
    }

    // StringBuffer

    protected void initImpl(final String newString, final StringBuffer param) {
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringTrampolineImpl.copy(param, 0, paramLength, newString);
		}
    }

	// byte and char arrays

    protected void initImpl(final String newString, final char[] chars) {
		// The whole char array was used, so its taint covers positions 0 to chars.length of the
		// new String. When the array has no taint, nothing is written.
		if (chars.length > 0) {
			final TaintData[] data = TaintBackend.getTaintData(chars);
			if (data != null) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, chars.length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
    }

    protected void initImpl(final String newString, final char[] chars, final int off, final int length) {
		if (length > 0) {
			final TaintData[] data = TaintBackend.getTaintData(chars);
			// Only the start is range-checked: off must fall inside the taint array. For example,
			// off 2 with length 3 clones taint entries 2, 3 and 4 as positions 0, 1 and 2 of the
			// new String.
			if ((data != null) && (off < data.length)) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
    }

    protected void initImpl(final String newString, final byte[] bytes) {
		// A multi-byte encoding breaks the byte-to-char mapping. For example, two UTF-8 bytes that
		// decode to one character give lengths 2 and 1, and then no taint is copied.
		if ((bytes.length > 0) && (bytes.length == newString.length())) { // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if (data != null) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
    }

	/**
	 * highByte is not read; the same length rule as in the plain byte array case decides.
	 */
	protected void initImpl(final String newString, final byte[] bytes, final int highByte) {
		if ((bytes.length > 0) && (bytes.length == newString.length())) { // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if (data != null) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
	}

    protected void initImpl(final String newString, final byte[] bytes, final int off, final int length) {
		// Here length, not the array size, is compared with the new String's length, since only
		// the slice from off to off+length was decoded.
		if ((length > 0) && (length == newString.length())){ // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if ((data != null) && (off < data.length)) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
    }

    protected void initImpl(final String newString, final byte[] bytes, final int highByte, final int off, final int length) {
		if ((length > 0) && (length == newString.length())){ // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if ((data != null) && (off < data.length)) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
    }

	/**
	 * The charset name is not consulted; only the length match decides whether taint is copied.
	 */
	protected void initImpl(final String newString, final byte[] bytes, final String charset) {
		if ((bytes.length > 0) && (bytes.length == newString.length())){ // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if (data != null) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
	}

	/**
	 * As in the variant that takes a charset name, the Charset object plays no part in the check.
	 */
	protected void initImpl(final String newString, final byte[] bytes, final Charset charset) {
		if ((bytes.length > 0) && (bytes.length == newString.length())){ // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if (data != null) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, 0, bytes.length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
	}

	protected void initImpl(final String newString, final byte[] bytes, final int off, final int length, final String charset) {
		if ((length > 0) && (length == newString.length())){ // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if ((data != null) && (off < data.length)) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
	}

	/**
	 * The same slice rule applies as in the offset variant above, and the Charset is not read.
	 */
	protected void initImpl(final String newString, final byte[] bytes, final int off, final int length, final Charset charset) {
		if ((length > 0) && (length == newString.length())){ // copying only ASCII or Latin1 strings
			final TaintData[] data = TaintBackend.getTaintData(bytes);
			if ((data != null) && (off < data.length)) {
				final TaintData[] cloned = CommonTaintTrampolineImpl.copyOfRange(data, off, off + length);
				TaintBackend.setTaintDataDeprecated(newString, cloned);
			}
		}
	}
	
	// StringBuilder

	protected void initImpl(final StringBuilder newBuilder, final String param) {
		// The new builder starts out holding the argument's contents, so the argument's full range
		// 0 to length goes to the builder append helper, with 0 passed for both start arguments.
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringBuilderTrampolineImpl.append(param, 0, newBuilder, 0, paramLength);
		}
	}
	
	protected void initImpl(final StringBuilder newBuilder, final StringBuilder param) {
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringBuilderTrampolineImpl.append(param, 0, newBuilder, 0, paramLength);
		}
	}
	
	protected void initImpl(final StringBuilder newBuilder, final StringBuffer param) {
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringBuilderTrampolineImpl.append(param, 0, newBuilder, 0, paramLength);
		}
	}

	// StringBuffer

	protected void initImpl(final StringBuffer newBuffer, final String param) {
		// StringBuffer targets use the buffer helper instead, with the same full-range arguments.
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringBufferTrampolineImpl.append(param, 0, newBuffer, 0, paramLength);
		}
	}
	
	protected void initImpl(final StringBuffer newBuffer, final StringBuilder param) {
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringBufferTrampolineImpl.append(param, 0, newBuffer, 0, paramLength);
		}
	}
	
	protected void initImpl(final StringBuffer newBuffer, final StringBuffer param) {
		final int paramLength = param.length();
		if (paramLength > 0) {
			CommonStringBufferTrampolineImpl.append(param, 0, newBuffer, 0, paramLength);
		}
	}
}
