/*
 * Holds a snapshot of one method frame as two parallel slot arrays, one for references and one for
 * 32-bit primitive halves, plus a pair of return fields. It exposes that snapshot both through
 * static save, restore and return helpers and through the JavaFrame accessor methods. Local
 * variables occupy the low slots and operand-stack entries follow them, with operand 0 in the last
 * slot; a char of info bits records the variable count and flags. Negative indexes denote
 * operands, and indexToSlot, findOperandSlot and paramToSlot turn variable, operand and parameter
 * numbers into array slots, stepping over two-slot longs that saveLong marks with ValueInfo.LONG.
 * The return fields serve in turn as a result, an exception slot and a type-inference counter, so
 * each of those uses overwrites the others.
 */
package valvirel.core.armr.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;
import renlera.java.JavaException;
import renlera.java.JavaFrame;
import renlera.java.JavaReference;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ValueInfo;

@Inaccessible
public final class FrameImpl extends JavaFrame {

    /**
     * Flag bits sit above the low byte of infoBits, which holds the variable-slot count. The two
     * 2-slot flags are set by saveLong and switch indexToSlot and paramToSlot from direct indexing
     * to walking the slots.
     */
    public static final int HAS_THIS_REF_VARIABLE = 0x100;
    public static final int HAS_THIS_REF_OPERAND = 0x200;
    public static final int HAS_2_SLOT_VARIABLE = 0x400;
    public static final int HAS_2_SLOT_OPERAND = 0x800;
    
    /**
     * Maps operand n to the negative frame index -(n+1) by bitwise complement, e.g. operand 0
     * becomes -1 and operand 2 becomes -3. Applying it twice gives back n, which is how
     * indexToSlot recovers the operand number.
     */
    public static int operandToFrameIndex(int operandIndex) {
        return ~operandIndex;
    }

    /**
     * Resolves a frame index to an array slot, or -1 when it is out of range. Non-negative indexes
     * are variables and must be below the variable count. Negative ones are operands counted back
     * from the array end n, so with 2 variables and n = 5, index -1 (operand 0) maps to slot 4 and
     * -3 to slot 2.
     */
    private static int indexToSlot(FrameImpl frame, int n, int index) {
        final int info = frame.infoBits;
        final int vars = info & 0xff;
        if (index < 0) {
            int slot = n + index;
            // Without two-slot operands the direct position is used. With them, or when the direct
            // position falls into the variable area, findOperandSlot walks down from the top so a
            // long counts as one operand, and it gives -1 if the operand lies below the operand
            // area.
            return slot >= vars ?
                    (info & HAS_2_SLOT_OPERAND) != 0 ? findOperandSlot(frame.referenceValues, vars, operandToFrameIndex(index)) :
                    slot : findOperandSlot(frame.referenceValues, vars, operandToFrameIndex(index));
        } else if (index < vars) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Walks operand slots from the last one down to the variable count, counting one operand per
     * step and skipping two slots at a LONG marker. With vars = 2, n = 5 and a long in slots 3 and
     * 4, operand 0 is slot 4 and operand 1 is slot 2; running past the operand area yields -1.
     */
    private static int findOperandSlot(Object[] vals, int vars, int param) {
        int slot = vals.length - 1;
        while (slot >= vars) {
            if (param == 0) {
                return slot;
            }
            slot -= (vals[slot] == ValueInfo.LONG) ? 2 : 1;
            param -= 1;
        }
        return -1;
    }

    /**
     * Converts a parameter number to a variable slot. Without two-slot variables the number is the
     * slot itself; otherwise it walks from slot 0, stepping two slots over each LONG-marked value,
     * so for parameters (long, int) parameter 1 is slot 2. A number past the variable area gives
     * -1, which the variable accessors treat as out of range.
     */
    private static int paramToSlot(FrameImpl frame, int param) {
        final int info = frame.infoBits;
        if ((info & HAS_2_SLOT_VARIABLE) == 0) {
            return param;
        }
        final int vars = info & 0xff;
        final Object[] values = frame.referenceValues;
        for (int slot = 0; slot < vars; ) {
            if (param == 0) {
                return slot;
            }
            slot += (values[slot] == ValueInfo.LONG) ? 2 : 1;
            param--;
        }
        return -1;
    }

    /**
     * Reads the int in the resolved slot, or 0 when the index does not resolve.
     */
    private static int loadIntValue(FrameImpl frame, int index) {
        final int[] values = frame.primitiveValues;
        final int n = values.length;
        final int slot = indexToSlot(frame, n, index);
        return slot >= 0 ? values[slot] : 0;
    }

    /**
     * Rebuilds a long from the high half at the resolved slot and the low half beside it: the next
     * slot up for a variable, the next slot down for an operand, matching the layout saveLong
     * writes.
     */
    private static long loadLongValue(FrameImpl frame, int index) {
        final int[] values = frame.primitiveValues;
        final int n = values.length;
        int slot = indexToSlot(frame, n, index);
        if (slot >= 0) {
            int other = frame.infoBits & 0xff;
            int next = slot + (slot < other ? 1 : -1);
            // The pair must stay inside one area. With 3 variables, slot 2 would pair with operand
            // slot 3, and slot 3 would pair with variable slot 2, so both read as 0L.
            if ((slot < other && next < other) || (slot > other && next >= other)) {
                // Masking the low half stops its sign extension from clobbering the high word,
                // e.g. halves 0x1 and 0xFFFFFFFF give 0x1FFFFFFFF.
                return ((long) values[slot]) << 32L | values[next] & 0x0FFFFFFFFL;
            }
        }
        return 0L;
    }

    /**
     * Returns the reference in the resolved slot. An entry whose class is exactly ValueInfo.TYPE
     * is treated as a marker rather than a value and reads as null, as does an unresolved index.
     */
    private static Object loadObjectValue(FrameImpl frame, int index) {
        final Object[] values = frame.referenceValues;
        final int n = values.length;
        final int slot = indexToSlot(frame, n, index);
        if (slot >= 0) {
            final Object o = values[slot];
            return o != null && o.getClass() != ValueInfo.TYPE ? o : null;
        } else {
            return null;
        }
    }

    private static void storeIntValue(FrameImpl frame, int index, int value) {
        final int[] values = frame.primitiveValues;
        final int n = values.length;
        final int slot = indexToSlot(frame, n, index);
        if (slot >= 0) {
            values[slot] = value;
        }
    }

    /**
     * Writes the long as high and low halves under the same in-area pairing rule as loadLongValue;
     * a pair that would cross the variable/operand boundary is dropped silently. Unlike saveLong
     * it sets no LONG marker and no 2-slot flag.
     */
    private static void storeLongValue(FrameImpl frame, int index, long value) {
        final int[] values = frame.primitiveValues;
        final int n = values.length;
        final int slot = indexToSlot(frame, n, index);
        if (slot >= 0) {
            final int other = frame.infoBits & 0xff;
            final int next = slot + (slot < other ? 1 : -1);
            if ((slot < other && next < other) || (slot > other && next >= other)) {
                values[slot] = (int) (value >>> 32L);
                values[next] = (int) value;
            }
        }
    }

    /**
     * A slot holding the LONG marker is left untouched, so a reference store cannot break up a
     * long that saveLong laid out.
     */
    private static void storeObjectValue(FrameImpl frame, int index, Object value) {
        final Object[] values = frame.referenceValues;
        final int n = values.length;
        final int slot = indexToSlot(frame, n, index);
        if (slot >= 0 && values[slot] != ValueInfo.LONG) {
            values[slot] = value;
        }
    }

    /**
     * Renders references, primitive halves and the return pair as one line of text. It reads the
     * arrays directly, so it throws on a frame already passed to deallocFrame.
     */
    public static String debugFrame(FrameImpl frame) {
        StringBuilder str = new StringBuilder();
        str.append("Frame{references:[");
        debugReferences(str, frame.referenceValues);
        str.append("],primitives:[");
        for (int i = 0; i < frame.primitiveValues.length; i++) {
            if (i > 0) {
                str.append(",");
            }
            str.append(frame.primitiveValues[i]);
        }
        str.append("],return:");
        debugReference(str, frame.returnReference);
        str.append("/").append(frame.returnPrimitive);
        return str.append("}").toString();
    }

    private static void debugReferences(StringBuilder sb, Object[] refs) {
        for (int i = 0; i < refs.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            debugReference(sb, refs[i]);
        }
    }

    /**
     * Markers print through their own toString. Other objects print as their class name passed
     * through NSLRSupport.decodeName, then @ and their hashCode in hex.
     */
    private static void debugReference(StringBuilder sb, Object ref) {
        if (ref == null) {
            sb.append("null");
        } else if (ref instanceof ValueInfo) {
            sb.append(ref.toString());
        } else {
            sb.append(NSLRSupport.decodeName(ref.getClass().getName()));
            sb.append("@").append(Integer.toHexString(ref.hashCode()));
        }
    }

    @Override
    public String toString() {
        return debugFrame(this);
    }

    /**
     * Unwraps a value headed for a slot or the return field: plain objects and null pass through,
     * and a JavaReference yields its wrapped object. Any other Reference yields ValueInfo.SKIP,
     * which every caller takes as a signal to leave the frame unchanged.
     */
    private static Object toObject(Object value) {
        if (value == null || !(value instanceof Reference)) {
            return value;
        } else if (value instanceof JavaReference) {
            return ((JavaReference) value).toObject();
        } else {
            return ValueInfo.SKIP;
        }
    }

    /**
     * The cast to char keeps only the low 16 bits of variableInfo. Both arrays get variables plus
     * operandSlots entries, e.g. info 0x103 with 4 operand slots gives 7 slots and the
     * this-variable flag. A frame with no slots shares the static empty arrays instead of
     * allocating.
     */
    @KeepClassMember
    public static FrameImpl allocFrame(int variableInfo, int operandSlots) {
        FrameImpl frame = new FrameImpl();
        frame.infoBits = (char) variableInfo;
        int totalSlots = (variableInfo & 0xff) + operandSlots;
        if (totalSlots > 0) {
            frame.referenceValues = new Object[totalSlots];
            frame.primitiveValues = new int[totalSlots];
        } else {
            frame.referenceValues = FrameImpl.ZERO_REFERENCES;
            frame.primitiveValues = FrameImpl.ZERO_PRIMITIVES;
        }
        return frame;
    }

    /**
     * Drops the slot arrays and the return reference, and leaves returnPrimitive as it was. Any
     * later load, store, save or restore on this frame dereferences a null array, so the frame
     * must not be used again.
     */
    @KeepClassMember
    public static void deallocFrame(FrameImpl frame) {
        frame.referenceValues = null;
        frame.primitiveValues = null;
        frame.returnReference = null;
    }

    /**
     * Each save writes one value into a slot without range checks and returns the same frame, so
     * successive saves can be nested around one frame argument. Booleans are stored as 1 or 0.
     */
    @KeepClassMember
    public static FrameImpl saveBoolean(boolean value, FrameImpl frame, int slot) {
        frame.primitiveValues[slot] = value ? 1 : 0;
        return frame;
    }

    /**
     * Bytes and shorts are stored sign-extended, while chars are stored zero-extended.
     */
    @KeepClassMember
    public static FrameImpl saveByte(byte value, FrameImpl frame, int slot) {
        frame.primitiveValues[slot] = value;
        return frame;
    }

    @KeepClassMember
    public static FrameImpl saveChar(char value, FrameImpl frame, int slot) {
        frame.primitiveValues[slot] = value;
        return frame;
    }

    @KeepClassMember
    public static FrameImpl saveShort(short value, FrameImpl frame, int slot) {
        frame.primitiveValues[slot] = value;
        return frame;
    }

    @KeepClassMember
    public static FrameImpl saveInt(int value, FrameImpl frame, int slot) {
        frame.primitiveValues[slot] = value;
        return frame;
    }

    /**
     * Stores the raw IEEE bits, so NaN payloads survive; restoreFloat reverses this.
     */
    @KeepClassMember
    public static FrameImpl saveFloat(float value, FrameImpl frame, int slot) {
        return saveInt(Float.floatToRawIntBits(value), frame, slot);
    }

    /**
     * Splits the long across two int slots and marks both reference entries with ValueInfo.LONG,
     * so the slot walkers and storeObjectValue recognise the pair. The high half goes at slot, and
     * the low half goes one slot up in the variable area or one slot down in the operand area; the
     * matching 2-slot flag is set. With 2 variables, slot 0 uses slots 0 and 1, while operand slot
     * 4 uses slots 4 and 3.
     */
    @KeepClassMember
    public static FrameImpl saveLong(long value, FrameImpl frame, int slot) {
        final int[] primValues = frame.primitiveValues;
        final Object[] objValues = frame.referenceValues;
        final ValueInfo valueInfo = ValueInfo.LONG;
        primValues[slot] = (int) (value >>> 32L);
        objValues[slot] = valueInfo;
        int mask = frame.infoBits;
        if (slot < (mask & 0xff)) {
            slot++;
            mask |= HAS_2_SLOT_VARIABLE;
        } else { // slot lies in the operand area
            slot--;
            mask |= HAS_2_SLOT_OPERAND;
        }
        frame.infoBits = (char) mask;
        primValues[slot] = (int) value;
        objValues[slot] = valueInfo;
        return frame;
    }

    @KeepClassMember
    public static FrameImpl saveDouble(double value, FrameImpl frame, int slot) {
        return saveLong(Double.doubleToRawLongBits(value), frame, slot);
    }

    /**
     * Stores the value as given, without the JavaReference unwrapping or LONG-marker check that
     * the instance store methods apply.
     */
    @KeepClassMember
    public static FrameImpl saveReference(Object value, FrameImpl frame, int slot) {
        frame.referenceValues[slot] = value;
        return frame;
    }

    /**
     * Restores read the slot directly with no range check. Narrow types recover their value by
     * casting the stored int, and booleans treat any nonzero int as true.
     */
    @KeepClassMember
    public static boolean restoreBoolean(FrameImpl frame, int slot) {
        return frame.primitiveValues[slot] != 0;
    }

    @KeepClassMember
    public static byte restoreByte(FrameImpl frame, int slot) {
        return (byte) frame.primitiveValues[slot];
    }

    @KeepClassMember
    public static char restoreChar(FrameImpl frame, int slot) {
        return (char) frame.primitiveValues[slot];
    }

    @KeepClassMember
    public static short restoreShort(FrameImpl frame, int slot) {
        return (short) frame.primitiveValues[slot];
    }

    @KeepClassMember
    public static float restoreFloat(FrameImpl frame, int slot) {
        return Float.intBitsToFloat(restoreInt(frame, slot));
    }

    @KeepClassMember
    public static int restoreInt(FrameImpl frame, int slot) {
        return frame.primitiveValues[slot];
    }

    /**
     * Mirrors saveLong by area, but unlike loadLongValue it does not check that the pair stays
     * inside one area.
     */
    @KeepClassMember
    public static long restoreLong(FrameImpl frame, int slot) {
        int s = slot;
        if (slot >= (frame.infoBits & 0xff)) {
            s--; // 2-slot operand, low half in the slot below
        } else {
            s++; // 2-slot variable, low half in the slot above
        }
        final int[] v = frame.primitiveValues;
        return ((long) v[slot]) << 32L | v[s] & 0x0FFFFFFFFL;
    }

    @KeepClassMember
    public static double restoreDouble(FrameImpl frame, int slot) {
        return Double.longBitsToDouble(restoreLong(frame, slot));
    }

    /**
     * Values whose class is exactly ValueInfo.TYPE, such as slot markers, read as null.
     */
    @KeepClassMember
    public static Object restoreReference(FrameImpl frame, int slot) {
        Object value = frame.referenceValues[slot];
        return value != null && value.getClass() != ValueInfo.TYPE ? value : null;
    }

    @KeepClassMember
    public static String restoreString(FrameImpl frame, int slot) {
        Object obj = restoreReference(frame, slot);
        return obj instanceof String ? (String) obj : null;
    }

    /**
     * The return readers reinterpret returnPrimitive without checking the tag in returnReference,
     * so reading the wrong type gives truncated or reinterpreted bits rather than an error. Here
     * any nonzero value is true.
     */
    @KeepClassMember
    public static boolean returnBoolean(FrameImpl frame) {
        return frame.returnPrimitive != 0L;
    }

    @KeepClassMember
    public static byte returnByte(FrameImpl frame) {
        return (byte) frame.returnPrimitive;
    }

    @KeepClassMember
    public static char returnChar(FrameImpl frame) {
        return (char) frame.returnPrimitive;
    }

    @KeepClassMember
    public static short returnShort(FrameImpl frame) {
        return (short) frame.returnPrimitive;
    }

    @KeepClassMember
    public static int returnInt(FrameImpl frame) {
        return (int) frame.returnPrimitive;
    }

    /**
     * Narrowing to int first recovers the raw bits that returnFloat(float) stored sign-extended
     * into the long.
     */
    @KeepClassMember
    public static float returnFloat(FrameImpl frame) {
        return Float.intBitsToFloat((int) frame.returnPrimitive);
    }

    @KeepClassMember
    public static long returnLong(FrameImpl frame) {
        return frame.returnPrimitive;
    }

    @KeepClassMember
    public static double returnDouble(FrameImpl frame) {
        return Double.longBitsToDouble(frame.returnPrimitive);
    }

    /**
     * For primitive returns returnReference holds a ValueInfo tag, which is filtered out here so
     * only a returned object comes back.
     */
    @KeepClassMember
    public static Object returnReference(FrameImpl frame) {
        Object value = frame.returnReference;
        return value != null && value.getClass() != ValueInfo.TYPE ? value : null;
    }

    @KeepClassMember
    public static String returnString(FrameImpl frame) {
        Object obj = returnReference(frame);
        return obj instanceof String ? (String) obj : null;
    }

    /**
     * A Throwable is reported only when returnPrimitive carries the ERROR tag. An exception object
     * returned as a normal value through returnObject carries the OBJECT tag instead, so it is not
     * mistaken for a raised one.
     */
    @KeepClassMember
    public static Throwable raisedException(FrameImpl frame) {
        Object obj = frame.returnReference;
        if (!(obj instanceof Throwable)) {
            return null;
        }
        return frame.returnPrimitive == ValueInfo.ERROR.ordinal() ? (Throwable) obj : null;
    }

    /**
     * Each primitive and void return stores a non-null ValueInfo tag, and raiseException stores
     * the throwable, so those always count as returned. A freshly allocated frame has both fields
     * at their defaults and reads as not returned.
     */
    @KeepClassMember
    public static boolean isReturned(FrameImpl frame) {
        return frame.returnReference != null || frame.returnPrimitive != 0L;
    }

    /**
     * Starts a type inference over a slot: the slot's reference becomes the candidate, and
     * returnPrimitive is reset to serve as a counter. This overwrites any recorded return or
     * exception.
     */
    @KeepClassMember
    public static FrameImpl inferVariable(FrameImpl frame, int slot) {
        frame.returnReference = frame.referenceValues[slot];
        frame.returnPrimitive = 0;
        return frame;
    }

    /**
     * Each call tests the candidate against one type: a mismatch bumps the counter, and a match
     * clears the candidate so later calls do nothing. After inferVariable on a String and
     * inferType with Integer, CharSequence and Object, inference returns 1, the position of the
     * first matching type. If none match it returns the number of types tried, and a null
     * candidate leaves 0.
     */
    @KeepClassMember
    public static FrameImpl inferType(FrameImpl frame, Class type) {
        Object ref = frame.returnReference;
        if (ref != null) {
            if (!type.isAssignableFrom(ref.getClass())) {
                frame.returnPrimitive++; // failure
            } else {
                frame.returnReference = null; // success
            }
        }
        return frame;
    }

    /**
     * Reads the counter left by inferVariable and inferType.
     */
    @KeepClassMember
    public static int inference(FrameImpl frame) {
        return (int) frame.returnPrimitive;
    }
    
    /**
     * Compares the binary names of e's class and each superclass up to but not including Object,
     * so matching works by name and ignores interfaces. A name of java.lang.Object therefore never
     * matches.
     */
    @KeepClassMember
    public static boolean isError(Throwable e, String classname) {
        for (Class<?> thisClass = e.getClass(); thisClass != Object.class; thisClass = thisClass.getSuperclass()) {
            String name = thisClass.getName();
            if (classname.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @KeepClassMember
    public float loadFloatVariable(int variable) {
        return Float.intBitsToFloat(loadIntVariable(variable));
    }

    /**
     * Instance accessors pass a non-negative variable number straight to indexToSlot. Negative
     * numbers, and numbers at or past the variable count, read as 0 or null and are ignored on
     * store.
     */
    @Override
    @KeepClassMember
    public int loadIntVariable(int variable) {
        return variable >= 0 ? loadIntValue(this, variable) : 0;
    }

    @Override
    @KeepClassMember
    public double loadDoubleVariable(int variable) {
        return Double.longBitsToDouble(loadLongVariable(variable));
    }

    /**
     * Reads a long laid out by saveLong or storeLongValue. A variable in the last variable slot
     * has no partner and reads 0L.
     */
    @Override
    @KeepClassMember
    public long loadLongVariable(int variable) {
        return variable >= 0 ? loadLongValue(this, variable) : 0L;
    }

    /**
     * Wraps a non-null value in a new JavaReference on each call. Null, markers and out-of-range
     * variables give null.
     */
    @Override
    @KeepClassMember
    public Reference loadReferenceVariable(int variable) {
        Object value = loadObjectVariable(variable);
        return value == null ? null : new JavaReference(value);
    }

    @Override
    @KeepClassMember
    public void storeFloatVariable(int variable, float value) {
        storeIntVariable(variable, Float.floatToRawIntBits(value));
    }

    @Override
    @KeepClassMember
    public void storeIntVariable(int variable, int value) {
        if (variable >= 0) {
            storeIntValue(this, variable, value);
        }
    }

    @Override
    @KeepClassMember
    public void storeDoubleVariable(int variable, double value) {
        storeLongVariable(variable, Double.doubleToRawLongBits(value));
    }

    @Override
    @KeepClassMember
    public void storeLongVariable(int variable, long value) {
        if (variable >= 0) {
            storeLongValue(this, variable, value);
        }
    }

    /**
     * The Reference goes through storeObjectVariable, where a JavaReference is unwrapped and any
     * other Reference kind is dropped.
     */
    @Override
    @KeepClassMember
    public void storeReferenceVariable(int variable, Reference value) {
        storeObjectVariable(variable, value);
    }

    @Override
    @KeepClassMember
    public float loadFloatOperand(int operand) {
        return Float.intBitsToFloat(loadIntOperand(operand));
    }

    /**
     * Operand numbers count down from the top of the stack. The number becomes a negative frame
     * index so that indexToSlot resolves it from the array end.
     */
    @Override
    @KeepClassMember
    public int loadIntOperand(int operand) {
        return operand >= 0 ? loadIntValue(this, operandToFrameIndex(operand)) : 0;
    }

    @Override
    @KeepClassMember
    public double loadDoubleOperand(int operand) {
        return Double.longBitsToDouble(loadLongOperand(operand));
    }

    @Override
    @KeepClassMember
    public long loadLongOperand(int operand) {
        return operand >= 0 ? loadLongValue(this, operandToFrameIndex(operand)) : 0L;
    }

    @Override
    @KeepClassMember
    public Reference loadReferenceOperand(int operand) {
        Object value = loadObjectOperand(operand);
        return value == null ? null : new JavaReference(value);
    }

    @Override
    @KeepClassMember
    public void storeFloatOperand(int operand, float value) {
        storeIntOperand(operand, Float.floatToRawIntBits(value));
    }

    @Override
    @KeepClassMember
    public void storeIntOperand(int operand, int value) {
        if (operand >= 0) {
            storeIntValue(this, operandToFrameIndex(operand), value);
        }
    }

    @Override
    @KeepClassMember
    public void storeDoubleOperand(int operand, double value) {
        storeLongOperand(operand, Double.doubleToRawLongBits(value));
    }

    @Override
    @KeepClassMember
    public void storeLongOperand(int operand, long value) {
        if (operand >= 0) {
            storeLongValue(this, operandToFrameIndex(operand), value);
        }
    }

    @Override
    @KeepClassMember
    public void storeReferenceOperand(int operand, Reference value) {
        storeObjectOperand(operand, value);
    }

    @Override
    @KeepClassMember
    public boolean isReturned() {
        return isReturned(this);
    }

    /**
     * Primitive and void returns record a ValueInfo tag in returnReference and the value, or the
     * tag's ordinal for void, in returnPrimitive. The static return readers and isReturned read
     * these two fields back.
     */
    @Override
    @KeepClassMember
    public void returnVoid() {
        returnReference = ValueInfo.VOID;
        returnPrimitive = ValueInfo.VOID.ordinal();
    }

    @Override
    @KeepClassMember
    public void returnBoolean(boolean value) {
        returnReference = ValueInfo.BOOLEAN;
        returnPrimitive = value ? 1 : 0;
    }

    @Override
    @KeepClassMember
    public void returnByte(byte value) {
        returnReference = ValueInfo.BYTE;
        returnPrimitive = value;
    }

    @Override
    @KeepClassMember
    public void returnChar(char value) {
        returnReference = ValueInfo.CHAR;
        returnPrimitive = value;
    }

    @Override
    @KeepClassMember
    public void returnShort(short value) {
        returnReference = ValueInfo.SHORT;
        returnPrimitive = value;
    }

    @Override
    @KeepClassMember
    public void returnInt(int value) {
        returnReference = ValueInfo.INT;
        returnPrimitive = value;
    }

    @Override

    @KeepClassMember
    public void returnFloat(float value) {
        returnReference = ValueInfo.FLOAT;
        returnPrimitive = Float.floatToRawIntBits(value);
    }

    @Override
    @KeepClassMember
    public void returnLong(long value) {
        returnReference = ValueInfo.LONG;
        returnPrimitive = value;
    }

    @Override
    @KeepClassMember
    public void returnDouble(double value) {
        returnReference = ValueInfo.DOUBLE;
        returnPrimitive = Double.doubleToRawLongBits(value);
    }

    @Override
    @KeepClassMember
    public void returnReference(Reference value) {
        returnObject(value);
    }

    /**
     * Only a JavaException can be turned into a Throwable here; any other ArmrException leaves the
     * frame unchanged.
     */
    @Override
    @KeepClassMember
    public void raiseException(ArmrException exp) {
        if (exp instanceof JavaException) {
            Throwable throwable = ((JavaException) exp).toThrowable();
            raiseException(throwable);
        }
    }

    @Override
    @KeepClassMember
    public boolean loadBooleanVariable(int variable) {
        return loadIntVariable(variable) != 0;
    }

    @Override
    @KeepClassMember
    public byte loadByteVariable(int variable) {
        return (byte) loadIntVariable(variable);
    }

    @Override
    @KeepClassMember
    public short loadShortVariable(int variable) {
        return (short) loadIntVariable(variable);
    }

    @Override
    @KeepClassMember
    public char loadCharVariable(int variable) {
        return (char) loadIntVariable(variable);
    }

    /**
     * Markers and unresolved variables read as null. The String variant builds on this and also
     * gives null for non-String values.
     */
    @Override
    @KeepClassMember
    public Object loadObjectVariable(int variable) {
        return variable >= 0 ? loadObjectValue(this, variable) : null;
    }

    @Override
    @KeepClassMember
    public String loadStringVariable(int variable) {
        Object obj = loadObjectVariable(variable);
        return obj instanceof String ? (String) obj : null;
    }

    @Override
    @KeepClassMember
    public void storeBooleanVariable(int variable, boolean value) {
        storeIntVariable(variable, value ? 1 : 0);
    }

    @Override
    @KeepClassMember
    public void storeByteVariable(int variable, byte value) {
        storeIntVariable(variable, value);
    }

    @Override
    @KeepClassMember
    public void storeShortVariable(int variable, short value) {
        storeIntVariable(variable, value);
    }

    @Override
    @KeepClassMember
    public void storeCharVariable(int variable, char value) {
        storeIntVariable(variable, value);
    }

    /**
     * Nothing is stored for a negative variable or a non-Java Reference, and storeObjectValue also
     * refuses to overwrite a LONG-marked slot.
     */
    @Override
    @KeepClassMember
    public void storeObjectVariable(int variable, Object value) {
        if (variable >= 0) {
            Object o = toObject(value);
            if (o != ValueInfo.SKIP) {
                storeObjectValue(this, variable, o);
            }
        }
    }

    @Override
    @KeepClassMember
    public void storeStringVariable(int variable, String value) {
        storeObjectVariable(variable, value);
    }

    @Override
    @KeepClassMember
    public boolean loadBooleanOperand(int operand) {
        return loadIntOperand(operand) != 0;
    }

    @Override
    @KeepClassMember
    public byte loadByteOperand(int operand) {
        return (byte) loadIntOperand(operand);
    }

    @Override
    @KeepClassMember
    public short loadShortOperand(int operand) {
        return (short) loadIntOperand(operand);
    }

    @Override
    @KeepClassMember
    public char loadCharOperand(int operand) {
        return (char) loadIntOperand(operand);
    }

    @Override
    @KeepClassMember
    public Object loadObjectOperand(int operand) {
        return operand >= 0 ? loadObjectValue(this, operandToFrameIndex(operand)) : null;
    }

    @Override
    @KeepClassMember
    public String loadStringOperand(int operand) {
        Object obj = loadObjectOperand(operand);
        return obj instanceof String ? (String) obj : null;
    }

    @Override
    @KeepClassMember
    public void storeBooleanOperand(int operand, boolean value) {
        storeIntOperand(operand, value ? 1 : 0);
    }

    @Override
    @KeepClassMember
    public void storeByteOperand(int operand, byte value) {
        storeIntOperand(operand, value);
    }

    @Override
    @KeepClassMember
    public void storeShortOperand(int operand, short value) {
        storeIntOperand(operand, value);
    }

    @Override
    @KeepClassMember
    public void storeCharOperand(int operand, char value) {
        storeIntOperand(operand, value);
    }

    @Override
    @KeepClassMember
    public void storeObjectOperand(int operand, Object value) {
        if (operand >= 0) {
            Object o = toObject(value);
            if (o != ValueInfo.SKIP) {
                storeObjectValue(this, operandToFrameIndex(operand), o);
            }
        }
    }

    @Override
    @KeepClassMember
    public void storeStringOperand(int operand, String value) {
        storeObjectOperand(operand, value);
    }

    /**
     * Tagging the result with the OBJECT ordinal is what lets raisedException tell a returned
     * Throwable from a raised one. A non-Java Reference leaves any earlier return in place.
     */
    @Override
    @KeepClassMember
    public void returnObject(Object value) {
        Object o = toObject(value);
        if (o != ValueInfo.SKIP) {
            returnReference = o;
            returnPrimitive = ValueInfo.OBJECT.ordinal();
        }
    }

    @Override
    @KeepClassMember
    public void returnString(String value) {
        returnObject(value);
    }

    /**
     * A null cause is ignored, so the frame keeps whatever was recorded before.
     */
    @Override
    @KeepClassMember
    public void raiseException(Throwable cause) {
        if (cause != null) {
            returnReference = cause;
            returnPrimitive = ValueInfo.ERROR.ordinal();
        }
    }

    /**
     * The this reference is read from variable slot 0, and only when allocFrame was given the
     * this-variable flag; otherwise the result is null.
     */
    @Override
    public Object loadThisVariable() {
        if ((infoBits & HAS_THIS_REF_VARIABLE) != 0) {
            return loadObjectValue(this, 0);
        }
        return null;
    }

    /**
     * Operand 0 is the top of the stack, the last slot, and it is read only under the this-operand
     * flag.
     */
    @Override
    public Object loadThisOperand() {
        if ((infoBits & HAS_THIS_REF_OPERAND) != 0) {
            return loadObjectValue(this, operandToFrameIndex(0));
        }
        return null;
    }

    /**
     * Without the this-operand flag the store is skipped silently.
     */
    @Override
    public void storeThisOperand(Object value) {
        if ((infoBits & HAS_THIS_REF_OPERAND) != 0) {
            storeObjectOperand(0, value);
        }
    }

    /**
     * Parameter accessors first translate the parameter number with paramToSlot. An unresolvable
     * parameter becomes -1, which the variable methods turn into a default read or an ignored
     * store.
     */
    @Override
    public boolean loadBooleanParam(int param) {
        return loadBooleanVariable(paramToSlot(this, param));
    }

    @Override
    public byte loadByteParam(int param) {
        return loadByteVariable(paramToSlot(this, param));
    }

    @Override
    public short loadShortParam(int param) {
        return loadShortVariable(paramToSlot(this, param));
    }

    @Override
    public char loadCharParam(int param) {
        return loadCharVariable(paramToSlot(this, param));
    }

    @Override
    public float loadFloatParam(int param) {
        return loadFloatVariable(paramToSlot(this, param));
    }

    @Override
    public int loadIntParam(int param) {
        return loadIntVariable(paramToSlot(this, param));
    }

    @Override
    public double loadDoubleParam(int param) {
        return loadDoubleVariable(paramToSlot(this, param));
    }

    @Override
    public long loadLongParam(int param) {
        return loadLongVariable(paramToSlot(this, param));
    }

    @Override
    public Object loadObjectParam(int param) {
        return loadObjectVariable(paramToSlot(this, param));
    }

    @Override
    public String loadStringParam(int param) {
        return loadStringVariable(paramToSlot(this, param));
    }

    @Override
    public void storeBooleanParam(int param, boolean value) {
        storeBooleanVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeByteParam(int param, byte value) {
        storeByteVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeShortParam(int param, short value) {
        storeShortVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeCharParam(int param, char value) {
        storeCharVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeFloatParam(int param, float value) {
        storeFloatVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeIntParam(int param, int value) {
        storeIntVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeDoubleParam(int param, double value) {
        storeDoubleVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeLongParam(int param, long value) {
        storeLongVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeObjectParam(int param, Object value) {
        storeObjectVariable(paramToSlot(this, param), value);
    }

    @Override
    public void storeStringParam(int param, String value) {
        storeStringVariable(paramToSlot(this, param), value);
    }

    /**
     * Frames come only from allocFrame, which sizes both arrays and sets infoBits; a frame built
     * here directly would have null arrays.
     */
    private FrameImpl() { }

    /**
     * These are shared by every frame with no slots; having zero length, they can never be
     * written.
     */
    private static final Object[] ZERO_REFERENCES = new Object[0];
    private static final int[] ZERO_PRIMITIVES = new int[0];

    /**
     * The low byte is the number of variable slots, at most 255, and bits 8 to 11 are the HAS_
     * flags. Being a char, it keeps only 16 bits.
     */
    private char infoBits;
    /**
     * Parallel to primitiveValues, with one entry per slot: variables first, then operands with
     * operand 0 last. Entries may hold ValueInfo markers instead of values.
     */
    private Object[] referenceValues;
    /**
     * Holds one int per slot. Longs and doubles span two adjacent slots, with the high half at the
     * slot given to saveLong.
     */
    private int[] primitiveValues;
    /**
     * Holds a ValueInfo tag for primitive or void returns, the returned object, a raised
     * Throwable, or the candidate during type inference.
     */
    private Object returnReference;
    /**
     * Holds the primitive return value, a tag ordinal for void, object and error results, or the
     * inference failure count.
     */
    private long returnPrimitive;
}
