/*
 * Forwards each append or insert form of a string builder or buffer to
 * TaintTrampoline.ensureCapacity. Along with the original arguments, it passes the target's
 * backing char array and its used length, read straight from the object's fields with Unsafe. The
 * field offsets are fixed at construction and shared by every call, so one instance serves one
 * builder class layout. Each overload reads the two fields at call time and passes its own input,
 * range and insert position through unchanged, leaving all capacity and taint work to the
 * trampoline.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * The constructor is package-private, so instances are made only in this package, and every method
 * is final.
 */
public final class CharEnsureCapacityCaller extends EnsureCapacityCaller {

    /**
     * Shared Unsafe handle for the raw field reads; Unsafe checks neither the object's type nor
     * the offset it is given.
     */
    private static Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    /**
     * Offset of the builder's backing array field; it must belong to the class of every
     * builderOrBuffer passed in, since a field holding another array type fails the char[] cast
     * with ClassCastException.
     */
    private final long valueOffset;
    /**
     * Offset of the int field holding the number of chars in use, which is passed on as the
     * current length.
     */
    private final long countOffset;
    private final long coderOffset;

    /**
     * Offsets arrive in the order value, count, coder and must come from the same builder class
     * that later calls pass as builderOrBuffer.
     */
    CharEnsureCapacityCaller(long value, long count, long coder) {
        this.valueOffset = value;
        this.countOffset = count;
        this.coderOffset = coder;
    }

    /**
     * Array and count are read anew on each call rather than cached, because a growing builder
     * replaces its array, so the trampoline gets the array and count as they are at this call.
     */
    public final void ensureCapacity(String input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(CharSequence input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    /**
     * start and end pass through unchanged; this method does not check them against the input's
     * length.
     */
    public final void ensureCapacity(CharSequence input, int start, int end, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, start, end, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(char[] input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    /**
     * off and len reach the trampoline as given, and a null input is passed on without a check.
     */
    public final void ensureCapacity(char[] input, int off, int len, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, off, len, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    /**
     * The primitive overloads from here on differ only in the static type of input, which picks
     * the matching TaintTrampoline overload at compile time.
     */
    public final void ensureCapacity(boolean input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(char input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(long input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(float input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(double input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    /**
     * Insert overloads put the insertion index first and pass it on untouched; this class does not
     * check it against the current count.
     */
    public final void ensureCapacity(int insert, String input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, CharSequence input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    /**
     * The trampoline receives insert, input, start, end and builderOrBuffer in that order,
     * followed by the array and count read here.
     */
    public final void ensureCapacity(int insert, CharSequence input, int start, int end, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, start, end, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, char[] input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, char[] input, int off, int len, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, off, len, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, boolean input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, char input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, int input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, long input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    public final void ensureCapacity(int insert, float input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }

    /**
     * Every overload has this shape, so a new append or insert form needs a
     * TaintTrampoline.ensureCapacity overload with the same leading parameters followed by
     * builder, array and count.
     */
    public final void ensureCapacity(int insert, double input, Object builderOrBuffer) {
        // noinspection ConstantConditions
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, valueOffset), UNSAFE.getInt(builderOrBuffer, countOffset));
    }
}
