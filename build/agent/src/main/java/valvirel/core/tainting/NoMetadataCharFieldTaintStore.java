/*
 * Char-array counterpart of the byte store. A builder or buffer keeps its tagged TaintCache index
 * in the last two chars of its value array, above the used count, while a String gets a tagged
 * hash code registered with TaintCache. Every builder read, test and clear decodes the tail
 * through getCacheIndex, and writeChars grows the array when text occupies the tail.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Stores the taint cache index in the last TAINTED_CHAR_ELEMENTS chars of the builder's value array.
 * DON'T USE WITH JVMs THAT DON'T ALLOW DIRECT FIELD ACCESS
 */
final class NoMetadataCharFieldTaintStore extends NoMetadataTaintStore {
    /**
     * Two 16-bit chars hold the 32-bit tagged index, upper half first.
     */
    private static final int TAINTED_CHAR_ELEMENTS = 2;

    @Override
    final boolean isTainted(final StringBuilder string) {
        return isTainted(string, StringUtils.STRING_BUILDER_VALUE_OFFSET, StringUtils.STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final boolean isTainted(final StringBuffer string) {
        return isTainted(string, StringUtils.STRING_BUFFER_VALUE_OFFSET, StringUtils.STRING_BUFFER_COUNT_OFFSET);
    }

    private static boolean isTainted(final Object builderOrBuffer, final long valueOffset, final long countOffset) {
        // A negative index means no tag; a tag counts only if TaintCache still has an entry for
        // this object.
        final int index = getCacheIndex(builderOrBuffer, valueOffset, countOffset);
        if (index < 0) {
            return false;
        }
        return TaintCache.get(builderOrBuffer, index) != null;
    }

    @Override
    final void setTaintData(final String string, final TaintData[] metadata, final boolean canTaintHashedStrings) {
        if (metadata != null) {
            // The content hash goes into the cache with the metadata, and the returned id, tagged
            // with MAGIC_32_BIT_MASK, is written as the string's hash code; null metadata clears
            // the taint instead.
            final int taintedHashCode = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, metadata,
                                                                                       TaintTrampolineImpl.computeHashCode(
                                                                                               string));
            writeHashCode(string, taintedHashCode, canTaintHashedStrings);
        } else {
            clearTaintData(string);
        }
    }

    private static void setTaintData(final Object builderOrBuffer, final long valueOffset,
                                     final long countOffset, final TaintData[] metadata) {
        if (metadata != null) {
            // If the array cannot grow, the method returns early and skips the self-check.
            if (!writeChars(builderOrBuffer, valueOffset, countOffset, metadata)) {
                return;
            }
        } else {
            clearTaintData(builderOrBuffer, valueOffset, countOffset);
        }
        // Under TEST_TAINTING, the stored taint is read back and must be the same reference that
        // was set.
        if (TaintDebugger.TEST_TAINTING) {
            testSetTaintData(builderOrBuffer, valueOffset, countOffset, metadata);
        }
    }

    private static void testSetTaintData(final Object builderOrBuffer, final long valueOffset, final long countOffset,
                                         final TaintData[] metadata) {
        if (getTaintData(builderOrBuffer, valueOffset, countOffset) != metadata) {
            BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
        }
    }

    private static boolean writeChars(final Object builderOrBuffer, final long valueOffset,
                                      final long countOffset,
                                      final TaintData[] metadata) {
        char[] value = (char[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
        int highIndex = value.length - TAINTED_CHAR_ELEMENTS;
        // Count is already in chars here, so no doubling is needed. Example: a 16-char array has
        // its tail at 14; a count of 14 fits, while 15 forces growth to 16 + 16 + 2 = 34 with the
        // tail at 32.
        if (highIndex < UnsafeUtils.getInt(builderOrBuffer, countOffset)) {
            value = resizeForTaintData(value, builderOrBuffer, valueOffset);
            if (value == null) {
                return false;
            }
            highIndex = value.length - TAINTED_CHAR_ELEMENTS;
        }
        final int cacheIndex = MAGIC_32_BIT_MASK | TaintCache.add(builderOrBuffer, metadata);
        // The upper char keeps the tag bits together with the upper half of the index; the lower
        // char gets the low 16 bits by narrowing.
        value[highIndex] = (char) (cacheIndex >>> 16);
        value[highIndex + 1] = (char) (cacheIndex);
        return true;
    }

    private static void clearTaintData(final Object builderOrBuffer, final long valueOffset,
                                       final long countOffset) {
        final int index = getCacheIndex(builderOrBuffer, valueOffset, countOffset);
        // Only the cache entry is cleared; the tail chars are left in place.
        if (index >= 0) {
            final TaintCache cached = TaintCache.get(builderOrBuffer, index);
            if (cached != null) {
                cached.clear();
            }
        }
    }

    private static char[] resizeForTaintData(char[] value, final Object builderOrBuffer, final long valueOffset) {
        int length = value.length;
        // Extra space is the current length capped at 512, plus the two tail chars; an overflowed
        // length makes the method return null instead of allocating.
        length += Math.min(length, 512);
        length += TAINTED_CHAR_ELEMENTS;
        if (length > 0) {
            value = Arrays.copyOf(value, length);
            // The new array replaces the builder's value, so later reads of the tail see it.
            UnsafeUtils.putObject(builderOrBuffer, valueOffset, value);
            return value;
        }
        return null;
    }

    @Override
    final void setTaintData(final StringBuilder string, final TaintData[] metadata) {
        setTaintData(string, StringUtils.STRING_BUILDER_VALUE_OFFSET, StringUtils.STRING_BUILDER_COUNT_OFFSET,
                     metadata);
    }

    @Override
    final void setTaintData(final StringBuffer string, final TaintData[] metadata) {
        setTaintData(string, StringUtils.STRING_BUFFER_VALUE_OFFSET, StringUtils.STRING_BUFFER_COUNT_OFFSET,
                     metadata);
    }

    private static int getCacheIndex(final Object builderOrBuffer, final long valueOffset, final long countOffset) {
        final char[] value = (char[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
        int highIndex, highChar;
        // The tail counts only if it sits at or above the used chars and its first char carries
        // every MAGIC_16_BIT_MASK bit. Appending text over the tail makes count exceed highIndex,
        // which hides the tag.
        if (((highIndex = value.length - TAINTED_CHAR_ELEMENTS) >= UnsafeUtils.getInt(builderOrBuffer, countOffset)
                && ((highChar = value[highIndex]) & MAGIC_16_BIT_MASK) == MAGIC_16_BIT_MASK)) {
            // Chars are unsigned, so unlike the byte store no 0xFF masking is needed to rebuild
            // the index.
            return ((highChar & ~MAGIC_16_BIT_MASK) << 16) + value[highIndex + 1];
        }
        return -1;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder string) {
        return getTaintData(string, StringUtils.STRING_BUILDER_VALUE_OFFSET, StringUtils.STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer string) {
        return getTaintData(string, StringUtils.STRING_BUFFER_VALUE_OFFSET, StringUtils.STRING_BUFFER_COUNT_OFFSET);
    }

    /**
     * Returns the cached metadata, or null when the tail holds no tag or the cache has no entry
     * for it.
     */
    private static TaintData[] getTaintData(final Object builderOrBuffer, final long valueOffset,
                                            final long countOffset) {
        final int index = getCacheIndex(builderOrBuffer, valueOffset, countOffset);
        if (index >= 0) {
            final TaintCache cached = TaintCache.get(builderOrBuffer, index);
            if (cached != null) {
                return cached.metadata;
            }
        }
        return null;
    }
}
