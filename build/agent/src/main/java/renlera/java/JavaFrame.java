package renlera.java;

import renlera.patch.Frame;

import sylara.unsafe.Inaccessible;

/**
 * The frame of a patched Java method: adds Java objects, strings, exceptions, the this object
 * and the parameters to the language-independent Frame.
 */
@Inaccessible
public abstract class JavaFrame implements Frame {

    protected JavaFrame() {
    }

    public abstract Object loadObjectVariable(int variable);

    public abstract void storeObjectVariable(int variable, Object value);

    public abstract String loadStringVariable(int variable);

    public abstract void storeStringVariable(int variable, String value);

    public abstract Object loadObjectOperand(int operand);

    public abstract void storeObjectOperand(int operand, Object value);

    public abstract String loadStringOperand(int operand);

    public abstract void storeStringOperand(int operand, String value);

    public abstract void returnObject(Object value);

    public abstract void returnString(String value);

    public abstract void raiseException(Throwable cause);

    /**
     * The object of an instance function, or null for a static one.
     */
    public abstract Object loadThisVariable();

    public abstract Object loadThisOperand();

    public abstract void storeThisOperand(Object value);

    // Parameters are numbered from 0 in the order of the function's local slots: in an instance
    // function parameter 0 is the object (as loadThisVariable gives it), its first declared
    // parameter is 1. A long or double counts as one parameter.

    public abstract boolean loadBooleanParam(int param);

    public abstract void storeBooleanParam(int param, boolean value);

    public abstract byte loadByteParam(int param);

    public abstract void storeByteParam(int param, byte value);

    public abstract short loadShortParam(int param);

    public abstract void storeShortParam(int param, short value);

    public abstract char loadCharParam(int param);

    public abstract void storeCharParam(int param, char value);

    public abstract int loadIntParam(int param);

    public abstract void storeIntParam(int param, int value);

    public abstract float loadFloatParam(int param);

    public abstract void storeFloatParam(int param, float value);

    public abstract long loadLongParam(int param);

    public abstract void storeLongParam(int param, long value);

    public abstract double loadDoubleParam(int param);

    public abstract void storeDoubleParam(int param, double value);

    public abstract Object loadObjectParam(int param);

    public abstract void storeObjectParam(int param, Object value);

    public abstract String loadStringParam(int param);

    public abstract void storeStringParam(int param, String value);
}
