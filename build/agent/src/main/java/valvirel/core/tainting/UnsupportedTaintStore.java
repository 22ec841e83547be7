/*
 * Implements every TaintStore query and update as a no-op, so nothing is ever recorded as tainted.
 * The capability checks and every isTainted overload answer false, every getTaintData overload
 * returns null, and every setter returns without touching its arguments.
 */
package valvirel.core.tainting;

/**
 * Taint store that tracks no taint and stores nothing.
 *
 *
 */
final class UnsupportedTaintStore extends TaintStore {

	/**
	 * All three capability flags (object-header tracing, tainted string hashcodes, capacity
	 * expansion) report false.
	 */
	final boolean isStoreUsingObjectHeaderTracing() {
		return false;
	}

	final boolean isStringHashcodeTainted() {
		return false;
	}

	final boolean isStoreUsingCapacityExpansion() { return false; }

	/**
	 * Hands back the given hashCode unchanged; no taint is mixed into string hashes.
	 */
	final int hashCode(String string, int hashCode) {
		return hashCode;
	}

	final boolean isTainted(final String string) {
		return false;
	}

	final boolean isTainted(final StringBuilder string) {
		return false;
	}

	final boolean isTainted(StringBuffer string) {
		return false;
	}

	/**
	 * canTaintHashedStrings is ignored because no data is kept.
	 */
	final void setTaintData(final String string, final TaintData[] data,
                            final boolean canTaintHashedStrings) {
	}

	final void setTaintData(final StringBuilder string, final TaintData[] data) {}

	final void setTaintData(final StringBuffer string, final TaintData[] data) {}

	final TaintData[] getTaintData(final String string) {
		return null;
	}

	final TaintData[] getTaintData(final StringBuilder string) {
		return null;
	}

	final TaintData[] getTaintData (final StringBuffer string) {
		return null;
	}

	final boolean isTainted(byte[] bytes) { return false; }

	final TaintData[] getTaintData(byte[] bytes) {
		return null;
	}

	final void setTaintData(byte[] bytes, TaintData[] data) {}

	/**
	 * The result array is also ignored; no taint is copied onto it.
	 */
	final void setTaintData(byte[] bytes, TaintData[] data, byte[] result) {}

	final boolean isTainted(char[] chars) { return false; }

	final TaintData[] getTaintData(char[] chars) {
		return null;
	}

	final void setTaintData(char[] chars, TaintData[] data) {}

	final void setTaintData(char[] chars, TaintData[] data, char[] result) {}


}
