package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;

@Inaccessible
public abstract class FieldConsumer
extends Consumer
{ 
	//
	// FIELD PROCESSING
	//
	protected FieldVisitor fv;

	private ReentrantFieldVisitor reentrantFieldVisitor;
	
	protected FieldConsumer()
	{
		super();
	}
	
	final void setReentrantFieldVisitor(ReentrantFieldVisitor visitor)
	{
		this.reentrantFieldVisitor = visitor;
	}

	public abstract boolean visitClass(ClassFileInfo classFile);

	@Override
	public FieldConsumer visitClass(ReentrantClassVisitor cv_)
	{
		return (FieldConsumer) super.visitClass(cv_);
	}

	@Override
	public void visitClassEnd()
	{
		super.visitClassEnd();
		
		// Clears the writer kept by consumeField so it does not outlive the class.
		this.fv = null;
	}

	/**
	  * Invoked for a field. The given field visitor is kept and
	  * can be retrieved with {@code getFieldWriter()}.
	  * 
	  * @param fv
	  * 		the FieldWriter instance
	  * @param access
	  *			access flags describing the field
	  * @param name
	  *			field member name.
	  * @param desc
	  *			field type descriptor.
	  * @param signature
	  *		the field's signature, or {@code null} if not specified.
	  * @param value
	  *		the field's constant value, or {@code null} if not specified.
	  *
	  * @return {@code false} in this default implementation
	  */ 
	public boolean consumeField(
		FieldVisitor fv,
		int access,
		String name,
		String desc,
		String signature,
		Object value)
	{
		this.fv = fv;
		
		return false;
	}
	
	public final FieldVisitor getFieldWriter()
	{
		return this.fv;
	}
	
	public AnnotationVisitor consumeAnnotation(
		String desc,
		boolean visible)
	{
		// Returning null means this consumer supplies no annotation visitor.
		return null;
	}
	
	public boolean consumeAttribute(Attribute attr)
	{
		return false;
	}

	public boolean consumeEnd()
	{
		return false;
	}

}
