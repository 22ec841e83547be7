/*
 * Base type for recompiler consumers. A registered instance acts as a prototype: visitClass
 * creates a separate instance of the same runtime class and binds it to one ReentrantClassVisitor,
 * and visitClassEnd unbinds it. While it is bound, the accessors read class name, modifiers,
 * reader, writer and version through that visitor, so they must only be called between those two
 * calls. load creates prototypes from a Class.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public abstract class Consumer
implements Opcodes, AdditionalOpcodes
{
	/**
	 * Read once when the class is initialized, so toggling the test afterwards has no effect here.
	 */
	private static final boolean BIST_ENABLED = BuiltInSelfTest.RECOMPILER.isEnabled();
	
	protected ReentrantClassVisitor cv;
	
	/**
	 * Created on first use and then refilled by every call, one per Consumer instance.
	 */
	private MemberInfo reusableMemberInfo;
	
	protected Consumer()
	{
	}
	
	protected Consumer(ReentrantClassVisitor cv)
	{
		this.cv = cv;
	}
	
	public Consumer visitClass(ReentrantClassVisitor cv_)
	{
		// The prototype itself stays unbound; only the returned copy holds cv_.
		final Consumer newConsumer = newInstance();
		newConsumer.cv = cv_;
		
		return newConsumer;
	}

	public void visitClassEnd()
	{
		// Accessors that go through cv fail after this call until the consumer is bound again.
		this.cv = null;
	}
	
	//
	// XXX: Instances of MemberInfo returned here must never be saved: a single
	// instance is reused per Consumer instance.
	//
	
	public final MemberInfo toMemberInfo(
		String name, 
		String desc)
	{
		// The self-test reports a failure when the caller is one of the registered root consumers;
		// only per-class copies may use the shared MemberInfo.
		if (BIST_ENABLED)
			testToMemberInfo();
		
		
		if (this.reusableMemberInfo == null)
			this.reusableMemberInfo = new MemberInfo();

		return this.reusableMemberInfo.set(name, desc);
	}
	
	private void testToMemberInfo()
	{
		testToMemberInfo(Recompiler.getRecompiler().getClassConsumers());
		testToMemberInfo(Recompiler.getRecompiler().getFieldConsumers());
		testToMemberInfo(Recompiler.getRecompiler().getMethodConsumers());
	}
	
	private void testToMemberInfo(Consumer[] rootConsumers)
	{
		if (rootConsumers != null)
		{
			for (Consumer next : rootConsumers)
			{
				if (next == this)
					BuiltInSelfTest.RECOMPILER.fail("illegal call to 'toMemberInfo()' by root consumer '" + this + "'");
			}
		}
	}
	
	public ReentrantClassVisitor getClassVisitor()
	{
		return this.cv;
	}
	
	public ReentrantClass getReentrantClass()
	{
		return this.cv.getReentrantClass();
	}
	
	public final ClassWriterVisitor getClassWriter()
	{
		return this.cv.getClassWriter();
	}
	
	public final ClassReaderVerifier getClassReader()
	{
		return getClassVisitor().getClassReader();
	}

	public final Recompiler getRecompiler()
	{
		return Recompiler.getRecompiler();
	}
	
	public final ClassFileInfo getClassFileInfo()
	{
		return this.cv.getClassFileInfo();
	}

	public final int getMajorVersion()
	{
		return getClassReader().getMajorVersion();
	}
	
	/**
	 * Uses getClass(), so a subclass copy keeps its own type.
	 */
	protected Consumer newInstance()
	{
		return (Consumer) UnsafeUtils.allocateInstance(getClass());
	}

	public final int getClassModifiers()
	{
		return this.cv.getModifiers();
	}
	
	public final String getClassName()
	{
		return this.cv.getClassName();
	}

	public final String getSuperclassName()
	{
		return this.cv.getSuperclass();
	}

	public final String[] getInterfaces()
	{
		return this.cv.getInterfaces();
	}
	
	public static Consumer load(Class<?> c)
	{
		Consumer consumer = null;
		
		try
		{
			consumer = (Consumer) UnsafeUtils.allocateInstance(c);
		}
		catch (Throwable t)
		{
			// The failure goes to the self-test, and null is returned if that call does not throw.
			BuiltInSelfTest.RECOMPILER.fail(t);
		}
		
		return consumer;
	}
}
