/*
 * Provides a ClassVisitor whose delegate is a ClassWriter. The constructor chooses whether to copy
 * the reader's constant pool, and it can mask the access flags of a method being written.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.MethodWriter;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;

public class ClassWriterVisitor extends ClassVisitor
{
	final static int COMPACT_CONSTANT_POOL_THRESHOLD = Flag.getInteger("oceanic.CompactConstantPoolThreshold");

	public ClassWriterVisitor(final ReentrantClassVisitor visitor)
	{
		super(Opcodes.ASM7);
		// Above the threshold the writer starts with an empty pool, so unused entries of a large
		// pool are not carried over. Otherwise ClassWriter(reader, 0) copies the reader's pool.
		if (visitor.getClassReader().getItemCount() > COMPACT_CONSTANT_POOL_THRESHOLD) {
			cv = new ClassWriter(0);
		}
		else {
			cv = new ClassWriter(visitor.getClassReader(), 0);
		}
	}

	public ClassWriter getClassWriter()
	{
		return (ClassWriter)cv;
	}

	public byte[] toByteArray()
	{
		return getClassWriter().toByteArray();
	}

	public int resetAccessFlagsByAND(final MethodVisitor visitor, final int flags) {
		if (visitor instanceof MethodWriter) {
			// ANDs the mask into the flags, e.g. passing ~ACC_FINAL clears final, and returns the
			// result. For any other visitor type it returns 0 and reports to the self test.
			return ((MethodWriter)visitor).accessFlags &= flags;
		}
		else {
			BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid type '" + (visitor != null ? visitor.getClass() : null) + "'");
			return 0;
		}
	}
}
