/*
 * Forms the base for consumers in a reentrant class visit. Every consume method declines by
 * default, returning false or null, so a subclass overrides only the events it handles.
 * visitClass(ClassFileInfo) is the one member a subclass must supply.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

@Inaccessible
public abstract class ClassConsumer extends Consumer
{
	protected ClassConsumer(final ReentrantClassVisitor visitor)
	{
		super(visitor);
	}

	public abstract boolean visitClass(final ClassFileInfo classInfo);

	@SuppressWarnings ("unchecked")
	@Override
	public ClassConsumer visitClass(final ReentrantClassVisitor visitor)
	{
		// Narrows Consumer.visitClass to this type; it throws ClassCastException if the inherited
		// call returns a different kind of consumer.
		return (ClassConsumer)super.visitClass(visitor);
	}

	//
	// Consume API.
	//

	public boolean consume(final int version, final int access, final String name, final String signature,
		final String superName, final String[] interfaces)
	{
		// Boolean consume methods return false here, and visitor-returning ones return null.
		return false;
	}

	public AnnotationVisitor consumeAnnotation(final String desc, final boolean visible)
	{
		return null;
	}

	public boolean consumeAttribute(final Attribute attr)
	{
		return false;
	}

	public FieldVisitor consumeField(final int access, final String name, final String desc, final String signature, final Object value)
	{
		return null;
	}

	public boolean consumeInnerClass(final String name, final String outerName, final String innerName, final int access)
	{
		return false;
	}

	public MethodVisitor consumeMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions)
	{
		return null;
	}

	public boolean consumeOuterClass(final String owner, final String name, final String desc)
	{
		return false;
	}

	public boolean consumeSource(final String source, final String debug)
	{
		return false;
	}

	public boolean consumeEnd()
	{
		return false;
	}
}
