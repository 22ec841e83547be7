/*
 * Implements the taint store by passing every taint query and update for strings, string builders,
 * string buffers, byte arrays and char arrays straight to the static ObjectHeaderTraceCache, which
 * the constructor initialises. The three flags report that header tracing is on, that string hash
 * tainting is off and that there is no capacity expansion. hashCode hands the hash back untouched,
 * so this store never uses String hash fields as markers.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;

final class ObjectHeaderTraceCacheTaintStore extends TaintStore {

	ObjectHeaderTraceCacheTaintStore() {
		// Runs each time a store is built, before any delegating method can be called on that
		// instance, with options from TaintingOptions.make().
		ObjectHeaderTraceCache.initialize(TaintingOptions.make());
	}

	final boolean isStoreUsingObjectHeaderTracing() {
		return true;
	}

	final boolean isStringHashcodeTainted() {
		return false;
	}

	final boolean isStoreUsingCapacityExpansion() {
		return false;
	}

	final int hashCode(String string, final int hashCode) {
		// hashcodes are not used for tainting by this store
		return hashCode;
	}

	final boolean isTainted(final String string) {
		return ObjectHeaderTraceCache.isTainted(string);
	}

	final boolean isTainted(final StringBuilder string) {
		return ObjectHeaderTraceCache.isTainted(string);
	}

	final boolean isTainted(final StringBuffer string) {
		return ObjectHeaderTraceCache.isTainted(string);
	}

	/**
	 * The stillInUse flag is not read, so the metadata goes to the cache the same way on every
	 * call.
	 */
	final void setTaintData(final String string, final TaintData[] metadata, boolean stillInUse) {
		ObjectHeaderTraceCache.setTaintData(string, metadata);
	}

	final void setTaintData(final StringBuilder string, final TaintData[] metadata) {
		ObjectHeaderTraceCache.setTaintData(string, metadata);
	}

	final void setTaintData(final StringBuffer string, final TaintData[] metadata) {
		ObjectHeaderTraceCache.setTaintData(string, metadata);
	}

	final TaintData[] getTaintData(final String string) {
		return ObjectHeaderTraceCache.getTaintData(string);
	}

	final TaintData[] getTaintData(final StringBuilder string) {
		return ObjectHeaderTraceCache.getTaintData(string);
	}

	final TaintData[] getTaintData(final StringBuffer string) {
		return ObjectHeaderTraceCache.getTaintData(string);
	}

	final boolean isTainted(byte[] bytes) {
		return ObjectHeaderTraceCache.isTainted(bytes);
	}

	final TaintData[] getTaintData(byte[] bytes) {
		return ObjectHeaderTraceCache.getTaintData(bytes);
	}

	final void setTaintData(byte[] bytes, TaintData[] metadata) {
		ObjectHeaderTraceCache.setTaintData(bytes, metadata);
	}

	/**
	 * The offending fields array is forwarded unchanged along with the metadata.
	 */
	final void setTaintData(byte[] bytes, TaintData[] metadata, byte[] offendingFields) {
		ObjectHeaderTraceCache.setTaintData(bytes, metadata, offendingFields);
	}

	final boolean isTainted(char[] chars) {
		return ObjectHeaderTraceCache.isTainted(chars);
	}

	final TaintData[] getTaintData(char[] chars) {
		return ObjectHeaderTraceCache.getTaintData(chars);
	}

	final void setTaintData(char[] chars, TaintData[] metadata) {
		ObjectHeaderTraceCache.setTaintData(chars, metadata);
	}

	final void setTaintData(char[] chars, TaintData[] metadata, char[] offendingFields) {
		ObjectHeaderTraceCache.setTaintData(chars, metadata, offendingFields);
	}
}
