package valvirel.core.tainting.hashcode;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Class protecting the access to the hashcode in the object header.
 *
 *
 */
public final class ObjectHeaderHashcodeAccess {

    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    /**
     * Bitmask used to reset flags from a hashcode read from the object header of a 32-bit JVM.
     */
    private static final long OPENJDK_HASH_CODE_MASK_32BIT = 0xFFFFFF80L;

    /**
     * Bitmask used to reset flags from a hashcode read from the object header of a 64-bit JVM.
     */
    static final long OPENJDK_HASH_CODE_MASK_64BIT = 0x0000007F_FFFFFF00L;

    /**
     * Bitmask meaning that no hashcode mask is available.
     */
    static final long NO_HASH_CODE_MASK = 0x0L;

    /**
     * Bit used to indicate if an object is currently biased locked.
     */
    private static final long BIASED_LOCK_BIT_MASK = Long.parseLong("100", 2);


    /**
     * Stays NO_HASH_CODE_MASK until initialize runs. While it does, hasIdentityHashcode reports
     * true for every non-null object.
     */
    public static long hashCodeMask = NO_HASH_CODE_MASK;


    public static void initialize(final JREInfo info, final boolean detectHashcodeMask) {
        hashCodeMask = selectHashcodeMask(info, UnsafeUtils.addressSize(), detectHashcodeMask);
    }

    static long selectHashcodeMask(final JREInfo info, final int addressSize,
                                           final boolean detectHashcodeMask) {
        long selectedMask;
        if (info.isOpenJDK() || info.isOracle()) {
            selectedMask = selectMaskBasedOnWordSize(addressSize);
        } else {
            // For the listed JVMs no mask is used. Other JVMs probe the header only when detection
            // is requested.
            switch (info) {
                case JROCKIT_6:
                case IBM_6:
                case IBM_7:
                case IBM_8:
                case IBM_9:
                    // Unsupported JVMs
                    selectedMask = NO_HASH_CODE_MASK;
                    break;
                default:
                    // Other JVMs
                    selectedMask = detectHashcodeMask ? detectHashCodeMask() : NO_HASH_CODE_MASK;
                    break;
            }
        }
        return selectedMask;
    }

    private static long selectMaskBasedOnWordSize(final int addressSize) {
    	switch (addressSize) {
    	case 4:
    		return OPENJDK_HASH_CODE_MASK_32BIT;
    	case 8:
    		return OPENJDK_HASH_CODE_MASK_64BIT;
    	// Any other address size yields no mask, which wasInitializationSuccessful reports as a
    	// failure.
    	default:
    		return NO_HASH_CODE_MASK;
    	}
    }

    /**
     * Tells whether or not the detection of the hashcode mask succeeded.
     * @return {@code true} if success, {@code false} if failure.
     */
    public static boolean wasInitializationSuccessful() {
    	return hashCodeMask != NO_HASH_CODE_MASK;
    }

    /**
     * Detect the hashcode mask used for this JVM.
     * @return The hashcode mask.
     */
    static long detectHashCodeMask() {
        // Only a result equal to the 64-bit mask is accepted. Anything else, including a 32-bit
        // layout, yields no mask.
        final long mask = computeHashCodeMask();
        // We make sure it looks like the 64-bit mask.
        return (mask == OPENJDK_HASH_CODE_MASK_64BIT) ? OPENJDK_HASH_CODE_MASK_64BIT : NO_HASH_CODE_MASK;
    }

    /**
     * Compute the hashcode mask used for this JVM.
     * @return The hashcode mask.
     */
    private static long computeHashCodeMask() {
        long diff = 0;
        // Several samples are combined, as header bits may also change for other purposes.
        for (int i = 0; i < 100; i++) {
            // OR keeps every bit that changed in any sample.
            diff |= extractBitsChangedByIdentityHashcode();
        }
        // The biased-lock bit is cleared because it can change without a hash being stored.
        return diff & ~BIASED_LOCK_BIT_MASK;
    }

    /**
     * Create a new {@link Object} and extract the XOR of its header's first 64-bits with those of its header's first
     * 64-bits after having called {@link System#identityHashCode(Object)}.
     * @return The XOR.
     */
    private static long extractBitsChangedByIdentityHashcode() {
        final Object object = new Object();
        // The header is assumed to start at offset 0.
        final long beforeHeader = UNSAFE.getLong(object, 0);
        // The return value is ignored. The call is made so that the hash gets stored in the
        // header.
        System.identityHashCode(object);
        final long afterHeader = UNSAFE.getLong(object, 0);
        return beforeHeader ^ afterHeader;
    }

    /**
     * Check if an object has an identity hashcode stored in it's header.
     * Returns always {@code false} for {@code null} objects.
     * @param object The object to test.
     * @return {@code true} if an hashcode is already stored in its header or no hashcode mask is available,
     *         {@code false} otherwise.
     */
    static boolean hasIdentityHashcode(final Object object) {
        if (object == null) {
            return false;
        }
        final long mask = hashCodeMask;
        // With no mask every object counts as already hashed. Otherwise the object counts as
        // hashed when any masked header bit is set.
        return (mask == NO_HASH_CODE_MASK) || ((mask & UNSAFE.getLong(object, 0)) != 0);
    }
}
