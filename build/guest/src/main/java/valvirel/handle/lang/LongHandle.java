package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

/**
 * Static counterpart of the Long(String) constructor: the recompiler turns new Long(s) into
 * new Long(LongHandle.init_String(s)).
 */
@Inaccessible
public final class LongHandle {

	private LongHandle() {
	}

	/**
	 * The value of s as a signed decimal long, as the Long(String) constructor reads it.
	 */
	public static long init_String(String s) throws NumberFormatException {
		return Long.parseLong(s, 10);
	}
}
