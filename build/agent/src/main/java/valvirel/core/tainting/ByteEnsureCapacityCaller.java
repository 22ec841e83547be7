/*
 * Forwards every ensureCapacity overload to TaintTrampoline, adding three values read from the
 * derived object with Unsafe: the reference at valueOffset cast to byte[], the int at countOffset
 * and the byte at coderOffset. The offsets are fixed at construction and reused by every call.
 * Each call reads the fields afresh, so the trampoline sees derived as it is at that moment. The
 * overloads differ only in their leading arguments (an optional index, the original value, an
 * optional start and end), which pass through unchanged.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

public final class ByteEnsureCapacityCaller extends EnsureCapacityCaller {
    private final static Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    /**
     * Raw field offsets within derived. Unsafe does no type or bounds check, so the offsets must
     * come from the class of every object later passed as derived; otherwise the reads are
     * undefined.
     */
    private final long valueOffset;
    private final long countOffset;
    private final long coderOffset;

    /**
     * Package-private, so only code in valvirel.core.tainting can supply the offsets.
     */
    ByteEnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
        super();
        // No offset is checked here, so a wrong one only shows up when an ensureCapacity call
        // reads derived.
        this.valueOffset = valueOffset;
        this.countOffset = countOffset;
        this.coderOffset = coderOffset;
    }

    @Override
    public final void ensureCapacity(String original, Object derived) {
        // Arguments are evaluated left to right, so the byte[] reference is read before count and
        // coder. The three reads are separate and take no lock, so they are not a snapshot. A
        // non-null value at valueOffset that is not a byte[] makes the cast throw
        // ClassCastException before the trampoline runs.
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence original, int start, int end, Object derived) {
        // start and end are forwarded as given, with no range check at this level.
        TaintTrampoline.ensureCapacity(original, start, end, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(char[] original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(char[] original, int start, int end, Object derived) {
        TaintTrampoline.ensureCapacity(original, start, end, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(boolean original, Object derived) {
        // The trampoline overload is chosen by the static parameter type, so each primitive
        // reaches its own variant. A char is not widened to int, and a float is not widened to
        // double.
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(char original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(long original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(float original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(double original, Object derived) {
        TaintTrampoline.ensureCapacity(original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, String original, Object derived) {
        // In the index variants, index comes first, ahead of original, matching the overridden
        // signature. It is forwarded unchanged.
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, CharSequence original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, CharSequence original, int start, int end, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, start, end, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, char[] original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, char[] original, int start, int end, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, start, end, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, boolean original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, char original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, int original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, long original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, float original, Object derived) {
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }

    @Override
    public final void ensureCapacity(int index, double original, Object derived) {
        // Same three field reads as every other overload. A change to how derived is read must be
        // repeated in each overload to keep them consistent.
        TaintTrampoline.ensureCapacity(index, original, derived, (byte[]) UNSAFE.getObject(derived, valueOffset), UNSAFE.getInt(derived, countOffset), UNSAFE.getByte(derived, coderOffset));
    }
}
