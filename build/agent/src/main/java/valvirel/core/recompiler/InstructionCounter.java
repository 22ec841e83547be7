package valvirel.core.recompiler;

/**
 * A method visitor that wants to know where each original instruction sits in the class file.
 * ReentrantMethodVisitor reports every instruction it verifies, before the instruction is visited.
 */
public interface InstructionCounter
{
	/** The instruction at opcodeOffset of method methodIndex spans opcodeLength bytes. */
	void nextInstruction(int methodIndex, int opcodeOffset, int opcodeLength);
}
