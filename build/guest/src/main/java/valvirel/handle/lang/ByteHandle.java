package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

/**
 * Static counterpart of the Byte(String) constructor: the recompiler turns new Byte(s) into
 * new Byte(ByteHandle.init_String(s)).
 */
@Inaccessible
public final class ByteHandle {

	private ByteHandle() {
	}

	/**
	 * The value of s as a signed decimal byte, as the Byte(String) constructor reads it.
	 */
	public static byte init_String(String s) throws NumberFormatException {
		return Byte.parseByte(s, 10);
	}
}
