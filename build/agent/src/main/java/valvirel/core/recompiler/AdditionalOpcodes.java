package valvirel.core.recompiler;

/**
 * Constants that ASM's Opcodes leaves out, shared by the recompiler's readers and writers.
 */
public interface AdditionalOpcodes
{
}
