/*
 * Tracks taint for byte-coded strings, builders and buffers without an extra field. A builder or
 * buffer keeps a TaintCache index, tagged with a magic mask, in the last four bytes of its value
 * array above the used count. A String instead gets a tagged hash code that TaintCache links to
 * its metadata. getCacheIndex is the single decoder that every builder read, test and clear goes
 * through. writeChars encodes the index and grows the array when text occupies the tail.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Stores the taint cache index in the last TAINTED_BYTE_ELEMENTS bytes of the builder's value array.
 * DON'T USE WITH JVMs THAT DON'T ALLOW DIRECT FIELD ACCESS
 */
final class NoMetadataByteFieldTaintStore extends NoMetadataTaintStore {
    /**
     * Four bytes hold one 32-bit tagged index, written most significant byte first.
     */
    private static final int TAINTED_BYTE_ELEMENTS = 4;

    @Override
    final boolean isTainted(final StringBuilder string) {
        // The coder decides whether count is measured in one or two bytes per char, so it is read
        // on each call.
        return isTainted(string, StringUtils.isUtf16Coded(string), StringUtils.STRING_BUILDER_VALUE_OFFSET,
                         StringUtils.STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final boolean isTainted(final StringBuffer string) {
        return isTainted(string, StringUtils.isUtf16Coded(string), StringUtils.STRING_BUFFER_VALUE_OFFSET,
                         StringUtils.STRING_BUFFER_COUNT_OFFSET);
    }

    private static boolean isTainted(final Object builderOrBuffer, final boolean utf16Coded,
                                     final long valueOffset, final long countOffset) {
        // An index below zero means the tail holds no tag; otherwise the cache must still hold a
        // live entry for this object.
        final int index = getCacheIndex(builderOrBuffer, utf16Coded, valueOffset, countOffset);
        if (index < 0) {
            return false;
        }
        return TaintCache.get(builderOrBuffer, index) != null;
    }

    @Override
    final void setTaintData(final String string, final TaintData[] metadata, final boolean canTaintHashedStrings) {
        if (metadata != null) {
            // The string's content hash is stored in the cache with the metadata. The returned id,
            // tagged with MAGIC_32_BIT_MASK, is written as the string's hash code, with
            // canTaintHashedStrings passed on to writeHashCode unchanged.
            final int taintedHashCode = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, metadata,
                                                                                       TaintTrampolineImpl.computeHashCode(
                                                                                               string));
            writeHashCode(string, taintedHashCode, canTaintHashedStrings);
        } else {
            clearTaintData(string);
        }
        // When self-testing, reading the taint back must return the very same array reference that
        // was set.
        if (TaintDebugger.TEST_TAINTING) {
            testSetTaintData(string, metadata);
        }
    }

    private static void setTaintData(final Object builderOrBuffer, final boolean utf16Coded,
                                     final long valueOffset, final long countOffset,
                                     final TaintData[] metadata) {
        if (metadata != null) {
            // A failed write means the array could not grow, so the method returns before the
            // self-test, leaving the builder as it was.
            if (!writeChars(builderOrBuffer, utf16Coded, valueOffset, countOffset, metadata)) {
                return;
            }
        } else {
            clearTaintData(builderOrBuffer, utf16Coded, valueOffset, countOffset);
        }
        if (TaintDebugger.TEST_TAINTING) {
            testSetTaintData(builderOrBuffer, utf16Coded, valueOffset, countOffset, metadata);
        }
    }

    private static void testSetTaintData(final String string, final TaintData[] metadata) {
        if (IMPL.getTaintData(string) != metadata) {
            BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
        }
    }

    private static void testSetTaintData(final Object builderOrBuffer, final boolean utf16Coded,
                                         final long valueOffset, final long countOffset,
                                         final TaintData[] metadata) {
        if (getTaintData(builderOrBuffer, utf16Coded, valueOffset, countOffset) != metadata) {
            BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
        }
    }

    private static boolean writeChars(final Object builderOrBuffer, final boolean utf16Coded,
                                      final long valueOffset, final long countOffset,
                                      final TaintData[] metadata) {
        byte[] value = (byte[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
        // The tail starts four bytes before the end and can be used only if it lies at or above
        // the used bytes.
        int highIndex = value.length - TAINTED_BYTE_ELEMENTS;
        int count = UnsafeUtils.getInt(builderOrBuffer, countOffset);
        if (utf16Coded) {
            // UTF-16 text uses two bytes per char, so count is doubled to compare in bytes.
            // Example: 10 chars in a 16-byte array leave the tail at 12; a Latin-1 count of 10
            // fits, but a UTF-16 count of 20 overlaps the tail and forces a resize.
            count <<= 1;
        }
        if (highIndex < count) {
            value = resizeForTaintData(value, builderOrBuffer, valueOffset);
            if (value == null) {
                return false;
            }
            highIndex = value.length - TAINTED_BYTE_ELEMENTS;
        }
        // A new cache entry is added on every write, and its tag bits are what getCacheIndex looks
        // for in the first tail byte.
        final int cacheIndex = MAGIC_32_BIT_MASK | TaintCache.add(builderOrBuffer, metadata);
        // Bytes are stored most significant first, matching the order in which getCacheIndex
        // reassembles them.
        value[highIndex] = (byte) ((cacheIndex >>> 24) & 0xFF);
        value[highIndex + 1] = (byte) ((cacheIndex >>> 16) & 0xFF);
        value[highIndex + 2] = (byte) ((cacheIndex >>> 8) & 0xFF);
        value[highIndex + 3] = (byte) ((cacheIndex >>> 0) & 0xFF);
        return true;
    }

    private static void clearTaintData(final Object builderOrBuffer, final boolean utf16Coded,
                                       final long valueOffset, final long countOffset) {
        final int index = getCacheIndex(builderOrBuffer, utf16Coded, valueOffset, countOffset);
        if (index >= 0) {
            // Clearing acts on the cache entry only; the tag bytes stay in the array.
            final TaintCache cached = TaintCache.get(builderOrBuffer, index);
            if (cached != null) {
                cached.clear();
            }
        }
    }

    private static byte[] resizeForTaintData(byte[] value, final Object builderOrBuffer, final long valueOffset) {
        int length = value.length;
        // Growth is the current length capped at 512 extra, plus room for the tail: 16 becomes 36,
        // and 1000 becomes 1516.
        length += Math.min(length, 512);
        length += TAINTED_BYTE_ELEMENTS;
        // A length that overflowed to zero or below returns null, so the caller gives up instead
        // of calling Arrays.copyOf with it.
        if (length > 0) {
            value = Arrays.copyOf(value, length);
            // The grown copy must be stored back into the builder, or the index would be written
            // to an array the builder no longer uses.
            UnsafeUtils.putObject(builderOrBuffer, valueOffset, value);
            return value;
        }
        return null;
    }

    @Override
    final void setTaintData(final StringBuilder string, final TaintData[] metadata) {
        setTaintData(string, StringUtils.isUtf16Coded(string), StringUtils.STRING_BUILDER_VALUE_OFFSET,
                     StringUtils.STRING_BUILDER_COUNT_OFFSET, metadata);
    }

    @Override
    final void setTaintData(final StringBuffer string, final TaintData[] metadata) {
        setTaintData(string, StringUtils.isUtf16Coded(string), StringUtils.STRING_BUFFER_VALUE_OFFSET,
                     StringUtils.STRING_BUFFER_COUNT_OFFSET, metadata);
    }

    private static int getCacheIndex(final Object builderOrBuffer, final boolean utf16Coded,
                                     final long valueOffset, final long countOffset) {
        final byte[] value = (byte[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
        int count = UnsafeUtils.getInt(builderOrBuffer, countOffset);
        if (utf16Coded) {
            count <<= 1;
        }
        int highIndex, highChar;
        // Both checks must pass. The tail must lie at or above the used bytes, since appended text
        // overwrites it, and its first byte must carry every MAGIC_8_BIT_MASK bit.
        if (((highIndex = value.length - TAINTED_BYTE_ELEMENTS) >= count
                && ((highChar = value[highIndex]) & MAGIC_8_BIT_MASK) == MAGIC_8_BIT_MASK)) {
            // The first two bytes form a 16-bit value whose magic bits are stripped before it
            // becomes the upper half; each byte is masked with 0xFF to undo sign extension.
            highChar = ((highChar & 0xFF) << 8) + (value[highIndex + 1] & 0xFF);
            return ((highChar & ~MAGIC_16_BIT_MASK) << 16) + ((value[highIndex + 2] & 0xFF) << 8)
                    + (value[highIndex + 3] & 0xFF);
        }
        return -1;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder string) {
        return getTaintData(string, StringUtils.isUtf16Coded(string), StringUtils.STRING_BUILDER_VALUE_OFFSET,
                            StringUtils.STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer string) {
        return getTaintData(string, StringUtils.isUtf16Coded(string), StringUtils.STRING_BUFFER_VALUE_OFFSET,
                            StringUtils.STRING_BUFFER_COUNT_OFFSET);
    }

    /**
     * Returns the cached metadata array, or null when the tail holds no tag or the cache has no
     * live entry for it.
     */
    private static TaintData[] getTaintData(final Object builderOrBuffer, final boolean utf16Coded,
                                            final long valueOffset, final long countOffset) {
        final int index = getCacheIndex(builderOrBuffer, utf16Coded, valueOffset, countOffset);
        if (index >= 0) {
            final TaintCache cached = TaintCache.get(builderOrBuffer, index);
            if (cached != null) {
                return cached.metadata;
            }
        }
        return null;
    }
}
