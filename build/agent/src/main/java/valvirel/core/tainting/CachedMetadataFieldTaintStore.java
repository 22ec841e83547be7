/*
 * Keeps taint data for String, StringBuilder and StringBuffer in a metadata field of each object,
 * reached through Unsafe at offsets taken from StringUtils. A builder holds the TaintData[]
 * directly. A String holds a small CachedIndex whose int points into TaintCache, which holds the
 * array. Reading a String's taint therefore goes from field to index to TaintCache.get. byte[] and
 * char[] are not tracked, and the three feature flags report false.
 */
package valvirel.core.tainting;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

final class CachedMetadataFieldTaintStore extends TaintStore {

    @Override
    final boolean isStoreUsingObjectHeaderTracing() {
        return false;
    }

    @Override
    final boolean isStringHashcodeTainted() {
        return false;
    }

    @Override
    final boolean isStoreUsingCapacityExpansion() {
        return false;
    }

    /**
     * No hash is ever computed here: the caller's notFound value comes straight back.
     */
    @Override
    final int hashCode(String obj, int notFound) {
        return notFound;
    }

    /**
     * Tests only whether the field is non-null. Unlike getTaintData, it does not consult
     * TaintCache.
     */
    @Override
    final boolean isTainted(String string) {
        return UnsafeUtils.getObject(string, StringUtils.STRING_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(StringBuilder stringBuilder) {
        return UnsafeUtils.getObject(stringBuilder, StringUtils.STRING_BUILDER_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(StringBuffer stringBuffer) {
        return UnsafeUtils.getObject(stringBuffer, StringUtils.STRING_BUFFER_METADATA_OFFSET) != null;
    }

    /**
     * Null metadata yields a null field, so setting null clears a String's taint. Otherwise
     * TaintCache.add registers the object with its array and returns the int that is boxed here.
     */
    private static CachedIndex toIndex(Object obj, TaintData[] metadata) {
        if (metadata != null) {
            return new CachedIndex(TaintCache.add(obj, metadata));
        } else {
            return null;
        }
    }

    @Override
    final void setTaintData(String key, TaintData[] metadata, boolean mayExpandCapacity) {
        UnsafeUtils.putObject(key, StringUtils.STRING_METADATA_OFFSET, toIndex(key, metadata));

    }

    /**
     * Builders bypass TaintCache and store the array in the field as is. A null array clears the
     * taint.
     */
    @Override
    final void setTaintData(StringBuilder key, TaintData[] metadata) {
        UnsafeUtils.putObject(key, StringUtils.STRING_BUILDER_METADATA_OFFSET, metadata);
    }

    @Override
    final void setTaintData(StringBuffer key, TaintData[] metadata) {
        UnsafeUtils.putObject(key, StringUtils.STRING_BUFFER_METADATA_OFFSET, metadata);
    }

    @Override
    final TaintData[] getTaintData(String key) {
        CachedIndex cacheIndex = (CachedIndex) UnsafeUtils.getObject(key, StringUtils.STRING_METADATA_OFFSET);

        if (cacheIndex != null) {
            // The lookup passes key along with the index. A null result falls through to return
            // null, so a String whose index finds no cache entry reads as untainted here.
            TaintCache cache = TaintCache.get(key, cacheIndex.index);
            if (cache != null) {
                return cache.metadata;
            }
        }
        return null;
    }

    @Override
    final TaintData[] getTaintData(StringBuilder key) {
        return (TaintData[]) UnsafeUtils.getObject(key, StringUtils.STRING_BUILDER_METADATA_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(StringBuffer key) {
        return (TaintData[]) UnsafeUtils.getObject(key, StringUtils.STRING_BUFFER_METADATA_OFFSET);
    }

    /**
     * Arrays have no metadata field in this store, so every array reports untainted, every getter
     * returns null and every setter does nothing.
     */
    @Override
    final boolean isTainted(byte[] array) {
        return false;
    }

    @Override
    final TaintData[] getTaintData(byte[] key) {
        return null;
    }

    @Override
    final void setTaintData(byte[] key, TaintData[] metadata) {

    }

    @Override
    final void setTaintData(byte[] key, TaintData[] metadata, byte[] original) {

    }

    @Override
    final boolean isTainted(char[] array) {
        return false;
    }

    @Override
    final TaintData[] getTaintData(char[] key) {
        return null;
    }

    @Override
    final void setTaintData(char[] key, TaintData[] metadata) {

    }

    @Override
    final void setTaintData(char[] key, TaintData[] metadata, char[] original) {

    }

    /**
     * Boxes the TaintCache index so it can be stored with putObject and told apart from a null
     * field.
     */
    private static final class CachedIndex {
        final int index;

        CachedIndex(int index) {
            this.index = index;
        }
    }
}
