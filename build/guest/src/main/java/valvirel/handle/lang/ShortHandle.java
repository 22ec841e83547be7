package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

/**
 * Static counterpart of the Short(String) constructor: the recompiler turns new Short(s) into
 * new Short(ShortHandle.init_String(s)).
 */
@Inaccessible
public final class ShortHandle {

	private ShortHandle() {
	}

	/**
	 * The value of s as a signed decimal short, as the Short(String) constructor reads it.
	 */
	public static short init_String(String s) throws NumberFormatException {
		return Short.parseShort(s, 10);
	}
}
