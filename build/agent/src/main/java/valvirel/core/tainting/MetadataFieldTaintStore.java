/*
 * Keeps a string's TaintData[] in a dedicated metadata field of String, StringBuilder and
 * StringBuffer, read and written through UnsafeUtils at offsets held by StringUtils. A non-null
 * field is what marks an object as tainted, so storing null clears the taint. Hash codes, object
 * headers and array capacity are left alone. Raw char and byte arrays always read as untainted,
 * and their setters do nothing.
 */
package valvirel.core.tainting;

import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Direct field access to the String and StringBuilder objects by modifying their metadata fields.
 */
final class MetadataFieldTaintStore extends TaintStore {
    /**
     * All three capability flags report false, because taint lives only in the metadata fields.
     */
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
     * The hash code passes through unchanged, because this store never folds taint into it.
     */
    @Override
    final int hashCode(final String string, int hashCode) {
        return hashCode;
    }

    @Override
    final boolean isTainted(final String string) {
        // Tainted means the metadata field holds any array, even an empty one.
        return UnsafeUtils.getObject(string, StringUtils.STRING_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(final StringBuilder string) {
        return UnsafeUtils.getObject(string, StringUtils.STRING_BUILDER_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(final StringBuffer string) {
        return UnsafeUtils.getObject(string, StringUtils.STRING_BUFFER_METADATA_OFFSET) != null;
    }

    @Override
    final void setTaintData(final String string, final TaintData[] metadata, final boolean ignore) {
        // The boolean argument does not affect the write; passing null metadata resets the field
        // and so clears the taint.
        UnsafeUtils.putObject(string, StringUtils.STRING_METADATA_OFFSET, metadata);
    }

    @Override
    final void setTaintData(final StringBuilder string, final TaintData[] metadata) {
        UnsafeUtils.putObject(string, StringUtils.STRING_BUILDER_METADATA_OFFSET, metadata);
    }

    @Override
    final void setTaintData(final StringBuffer string, final TaintData[] metadata) {
        UnsafeUtils.putObject(string, StringUtils.STRING_BUFFER_METADATA_OFFSET, metadata);
    }

    @Override
    final TaintData[] getTaintData(final String string) {
        return (TaintData[]) UnsafeUtils.getObject(string, StringUtils.STRING_METADATA_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder string) {
        return (TaintData[]) UnsafeUtils.getObject(string, StringUtils.STRING_BUILDER_METADATA_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer string) {
        return (TaintData[]) UnsafeUtils.getObject(string, StringUtils.STRING_BUFFER_METADATA_OFFSET);
    }

    /**
     * Arrays have no field for taint here, so they always read as untainted with null data, and
     * the setters below discard what they are given.
     */
    @Override
    final boolean isTainted(final byte[] dataArray) {
        return false;
    }

    @Override
    final TaintData[] getTaintData(final byte[] dataArray) {
        return null;
    }

    @Override
    final void setTaintData(final byte[] dataArray, final TaintData[] newTaintData) {

    }

    @Override
    final void setTaintData(final byte[] dataArray, final TaintData[] newTaintData, final byte[] lastDataArray) {

    }

    @Override
    final boolean isTainted(final char[] dataArray) {
        return false;
    }

    @Override
    final TaintData[] getTaintData(final char[] dataArray) {
        return null;
    }

    @Override
    final void setTaintData(final char[] dataArray, final TaintData[] newTaintData) {

    }

    @Override
    final void setTaintData(final char[] dataArray, final TaintData[] newTaintData, final char[] lastDataArray) {

    }
}
