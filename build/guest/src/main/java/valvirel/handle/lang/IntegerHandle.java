package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

/**
 * Static counterpart of the Integer(String) constructor: the recompiler turns new Integer(s) into
 * new Integer(IntegerHandle.init_String(s)).
 */
@Inaccessible
public final class IntegerHandle {

	private IntegerHandle() {
	}

	/**
	 * The value of s as a signed decimal int, as the Integer(String) constructor reads it.
	 */
	public static int init_String(String s) throws NumberFormatException {
		return Integer.parseInt(s, 10);
	}
}
