/*
 * Holds a replacement return value as a type tag plus a payload. For primitives, returnObject
 * carries a ValueInfo tag and returnPrimitive the value; for objects, returnObject is the object
 * itself and returnPrimitive the OBJECT ordinal. Each set overload rewrites both fields together.
 * Each return accessor checks the tag and throws an unsupported-operation error on a mismatch, so
 * callers must ask for the type that was stored. Shared constants cover void, null, false and the
 * zero of every other primitive type.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;

@Inaccessible
public class ReturnAction extends Action {
  private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

  @Stable
  public static final ReturnAction RETURN_VOID = new ReturnAction();

  @Stable
  public static final ReturnAction RETURN_NULL = new ReturnAction(null);

  @Stable
  public static final ReturnAction RETURN_TRUE = new ReturnAction(true);

  @Stable
  public static final ReturnAction RETURN_FALSE = new ReturnAction(false);

  @Stable
  public static final ReturnAction RETURN_BYTE_0 = new ReturnAction((byte) 0);

  @Stable
  public static final ReturnAction RETURN_CHAR_0 = new ReturnAction('\0');

  @Stable
  public static final ReturnAction RETURN_SHORT_0 = new ReturnAction((short) 0);

  @Stable
  public static final ReturnAction RETURN_INT_0 = new ReturnAction(0);

  @Stable
  public static final ReturnAction RETURN_FLOAT_0 = new ReturnAction(0.0f);

  @Stable
  public static final ReturnAction RETURN_LONG_0 = new ReturnAction(0L);

  @Stable
  public static final ReturnAction RETURN_DOUBLE_0 = new ReturnAction(0.0d);

  /**
   * Either a ValueInfo tag for primitives and void, or the returned object itself; returnPrimitive
   * tells which.
   */
  private Object returnObject;

  /**
   * Primitive value widened to long: float and double as raw bits, char zero-extended, byte, short
   * and int sign-extended; for objects and void it holds the tag's ordinal.
   */
  private long returnPrimitive;

  /**
   * Used for RETURN_VOID; every accessor rejects it, since no tag matches and the VOID ordinal
   * differs from OBJECT's.
   */
  private ReturnAction() {
    this.returnObject = ValueInfo.VOID;
    this.returnPrimitive = ValueInfo.VOID.ordinal();
  }


  public ReturnAction(boolean value) {
    set(value);
  }

  public ReturnAction(char value) {
    set(value);
  }

  public ReturnAction(byte value) {
    set(value);
  }

  public ReturnAction(short value) {
    set(value);
  }

  public ReturnAction(int value) {
    set(value);
  }

  public ReturnAction(float value) {
    set(value);
  }

  public ReturnAction(long value) {
    set(value);
  }

  public ReturnAction(double value) {
    set(value);
  }

  /**
   * Null is accepted, and a boxed primitive lands here and is stored as an object, because this
   * overload applies without unboxing.
   */
  public ReturnAction(Object value) {
    set(value);
  }

  public void set(boolean value) {
    this.returnObject = ValueInfo.BOOLEAN;
    // Stored as 1 or 0 and read back by comparing with 1.
    this.returnPrimitive = value ? 1 : 0;
  }

  public void set(char value) {
    this.returnObject = ValueInfo.CHAR;
    this.returnPrimitive = (long) value;
  }

  public void set(byte value) {
    this.returnObject = ValueInfo.BYTE;
    this.returnPrimitive = (long) value;
  }

  public void set(short value) {
    this.returnObject = ValueInfo.SHORT;
    this.returnPrimitive = (long) value;
  }

  public void set(int value) {
    this.returnObject = ValueInfo.INT;
    this.returnPrimitive = (long) value;
  }

  public void set(float value) {
    this.returnObject = ValueInfo.FLOAT;
    // Raw bits keep NaN payloads exact; the int is sign-extended into the long and narrowed back
    // to int in returnFloat.
    this.returnPrimitive = (long) Float.floatToRawIntBits(value);
  }

  public void set(long value) {
    this.returnObject = ValueInfo.LONG;
    this.returnPrimitive = value;
  }

  public void set(double value) {
    this.returnObject = ValueInfo.DOUBLE;
    this.returnPrimitive = Double.doubleToRawLongBits(value);
  }

  public void set(Object value) {
    // An exact class test: a ValueInfo tag stored here would be mistaken for a primitive type tag
    // by the typed accessors.
    if (value != null && value.getClass() == ValueInfo.class) {
      // Programming error in Recompiler
      VMLog.warn(LOG_CATEGORY, "value.getClass()=" + value.getClass().getName());
      throw RecompilerError.unsupportedOperation("Cannot set ValueInfo object as return value for Object.");
    }
    this.returnObject = value;
    this.returnPrimitive = (long) ValueInfo.OBJECT.ordinal();
  }

  public Object value() { return returnObject; }

  @KeepClassMember
  @Override
  public final boolean isReturn() {
    return true;
  }

  @KeepClassMember
  @Override
  public boolean returnBoolean() {
    if (returnObject == ValueInfo.BOOLEAN) {
      return returnPrimitive == 1L;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public byte returnByte() {
    if (returnObject == ValueInfo.BYTE) {
      // The narrowing cast recovers the sign-extended value; for example, a stored -1 reads back
      // as -1.
      return (byte) returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public short returnShort() {
    if (returnObject == ValueInfo.SHORT) {
      return (short) returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public char returnChar() {
    if (returnObject == ValueInfo.CHAR) {
      return (char) returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public int returnInt() {
    if (returnObject == ValueInfo.INT) {
      return (int) returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public float returnFloat() {
    if (returnObject == ValueInfo.FLOAT) {
      return Float.intBitsToFloat((int) returnPrimitive);
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public long returnLong() {
    if (returnObject == ValueInfo.LONG) {
      return returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public double returnDouble() {
    if (returnObject == ValueInfo.DOUBLE) {
      return Double.longBitsToDouble(returnPrimitive);
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override
  public Object returnObject() {
    // Objects are recognised by the ordinal, since the stored object may be of any type or null. A
    // primitive equal to that ordinal still fails the ValueInfo class check below.
    if (returnPrimitive == (long) ValueInfo.OBJECT.ordinal()) {
      // Check that the stored object is not a ValueInfo marker
      Object value = this.returnObject;
      if (value != null && value.getClass() == ValueInfo.class) {
        // Programming error in Recompiler
        throw RecompilerError.unsupportedOperation("returnObject is ValueInfo type, " +
                                                       "which is not allowed for Objects.");
      }
      return value;
    }
    throw RecompilerError.unsupportedOperation();
  }
}
