package renlera.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;

/**
 * The frame of a patched function as patch code sees it, in a language-independent form:
 * local variables and operand stack slots by number (0 is the first variable and the top
 * operand), the return value and the exception to raise.
 */
public interface Frame {

    boolean loadBooleanVariable(int variable);

    void storeBooleanVariable(int variable, boolean value);

    byte loadByteVariable(int variable);

    void storeByteVariable(int variable, byte value);

    short loadShortVariable(int variable);

    void storeShortVariable(int variable, short value);

    char loadCharVariable(int variable);

    void storeCharVariable(int variable, char value);

    int loadIntVariable(int variable);

    void storeIntVariable(int variable, int value);

    float loadFloatVariable(int variable);

    void storeFloatVariable(int variable, float value);

    long loadLongVariable(int variable);

    void storeLongVariable(int variable, long value);

    double loadDoubleVariable(int variable);

    void storeDoubleVariable(int variable, double value);

    Reference loadReferenceVariable(int variable);

    void storeReferenceVariable(int variable, Reference value);

    boolean loadBooleanOperand(int operand);

    void storeBooleanOperand(int operand, boolean value);

    byte loadByteOperand(int operand);

    void storeByteOperand(int operand, byte value);

    short loadShortOperand(int operand);

    void storeShortOperand(int operand, short value);

    char loadCharOperand(int operand);

    void storeCharOperand(int operand, char value);

    int loadIntOperand(int operand);

    void storeIntOperand(int operand, int value);

    float loadFloatOperand(int operand);

    void storeFloatOperand(int operand, float value);

    long loadLongOperand(int operand);

    void storeLongOperand(int operand, long value);

    double loadDoubleOperand(int operand);

    void storeDoubleOperand(int operand, double value);

    Reference loadReferenceOperand(int operand);

    void storeReferenceOperand(int operand, Reference value);

    boolean isReturned();

    void returnVoid();

    void returnBoolean(boolean value);

    void returnByte(byte value);

    void returnShort(short value);

    void returnChar(char value);

    void returnInt(int value);

    void returnFloat(float value);

    void returnLong(long value);

    void returnDouble(double value);

    void returnReference(Reference value);

    void raiseException(ArmrException exp);

}
