package valvirel.core.tainting;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Keeps a string's taint by planting a cache index in the String hash field, marked by setting all
 * of its top 12 bits. Byte and char arrays have no such field and are never tracked here.
 */
abstract class NoMetadataTaintStore extends TaintStore {

	/**
	 * Twelve set bits, 0xFFF. Shifted left by 20 this gives 0xFFF00000 for the 32-bit mask.
	 */
	private static final int MAGIC_NUMBER = Integer.parseInt("111111111111", 2);
	
	/**
	 * Magic approach that uses a weird combination of bits to discriminate valid hashcodes from invalid ones.
	 */
	static final int MAGIC_32_BIT_MASK = MAGIC_NUMBER << 20;
	/**
	 * 0xFFF << 4 = 0xFFF0 and 0xFFF >> 4 = 0xFF.
	 */
	static final int MAGIC_16_BIT_MASK = MAGIC_NUMBER << 4;
	static final int MAGIC_8_BIT_MASK = MAGIC_NUMBER >> 4;

	/**
	 * Returns the low 20 bits when all 12 marker bits are set, else -1. For example, 0xFFF00007
	 * gives 7 and 0x7FF00007 gives -1. A real hash can carry the marker by chance, so callers
	 * still look the index up in TaintCache.
	 */
	static int getCacheIndex(String string) {
		int hash = UnsafeUtils.getInt(string, StringUtils.STRING_HASH_OFFSET);
		if((hash & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
			return -1; // not tainted: index position not planted yet!
		}
		else {
			return hash & ~MAGIC_32_BIT_MASK; // remove magic mess
		}
	}
	
	final boolean isStoreUsingObjectHeaderTracing() {
		return false;
	}

	final boolean isStringHashcodeTainted() {
		return true;
	}

	final boolean isStoreUsingCapacityExpansion() {
		return true;
	}

	final int hashCode(String string, final int hashCode) {
		// The marker bits are stripped even when they are absent. A null lookup falls through to
		// recomputing the real hash.
		TaintCache cached = TaintCache.get(string, hashCode & ~MAGIC_32_BIT_MASK);
		if (cached != null) {
			// ok: tainted hashcode, no need to re-compute
			return cached.getHashCode();
		}

		// not tainted: hashcode has to be planted to the string
		return resetHashCode(string, hashCode);
	}

	private static int resetHashCode(String string, int hashCode) {
		int realHashCode = TaintTrampolineImpl.computeHashCode(string);
		// avoid planting values when hashcode did not change
		if (realHashCode != hashCode) {
			writeHashCode(string, realHashCode, true);
		}
		return realHashCode;
	}

	final boolean isTainted(String string) {
		final int index = getCacheIndex(string);
		if (index < 0) {
			return false;
		}
		return TaintCache.get(string, index) != null;
	}

	/**
	 * Writes the hash field of the string. If hashed strings may not be tainted,
	 * the value is only written when no hash has been stored yet.
	 */
	static void writeHashCode(String string, int taintedHashCode, boolean canTaintHashedStrings) {
		if (canTaintHashedStrings) {
			UnsafeUtils.putIntVolatile(string, StringUtils.STRING_HASH_OFFSET, taintedHashCode);
		}
		else {
			// String treats a hash of 0 as not yet computed, so this stores only when no hash is
			// cached.
			UnsafeUtils.compareAndSwapInt(string, StringUtils.STRING_HASH_OFFSET, 0, taintedHashCode);
		}
	}

	static void clearTaintData(String string) {
		// The index has to be read before the real hash is restored below, because restoring
		// overwrites it.
		int index = getCacheIndex(string);
		if (index >= 0) {
			TaintCache cached = TaintCache.get(string, index);
			if (cached != null) {
				cached.clear();
			}
		}

		// restore the real hashcode of the string
		writeHashCode(string, TaintTrampolineImpl.computeHashCode(string), true);
	}

	final TaintData[] getTaintData(String string) {
		int index = getCacheIndex(string);
		if (index >= 0) {
			TaintCache cached = TaintCache.get(string, index);
			if (cached != null) {
				// Returns the cache's own array, not a copy.
				return cached.metadata;
			}
		}
		return null; // not tainted: index position not planted yet!
	}

	// ####################### Unsupported operations: byte arrays and char arrays ################################

	final boolean isTainted(byte[] bytes) {
		// Arrays have no hash field to hold an index, so they always read as untainted and the
		// setters below do nothing.
		return false;
	}

	final TaintData[] getTaintData(byte[] bytes) {
		return null;
	}

	final void setTaintData(byte[] bytes, TaintData[] metadata) {
	}

	final void setTaintData(byte[] bytes, TaintData[] metadata, byte[] offendingFields) {
	}

	final boolean isTainted(char[] chars) {
		return false;
	}

	final TaintData[] getTaintData(char[] chars) {
		return null;
	}

	final void setTaintData(char[] chars, TaintData[] metadata) {
	}

	final void setTaintData(char[] chars, TaintData[] metadata, char[] offendingFields) {
	}
}
