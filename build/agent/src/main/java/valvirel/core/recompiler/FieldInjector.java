/*
 * Describes a field to add to a class being rewritten. Its name gets a prefix chosen once when the
 * class is initialized, and its access flags always include synthetic and transient. injectField
 * writes the field through the class writer with a runtime-visible Inaccessible annotation.
 * isInjectedField recognizes such fields at run time by reflection.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Defines a field to inject.
 */
public final class FieldInjector
implements Opcodes, AdditionalOpcodes
{
	/**
	 * ORed into every flag set, so callers cannot leave these flags out.
	 */
	private static final int REQUIRED_ACCESS_FLAGS = ACC_SYNTHETIC | ACC_TRANSIENT;

	/**
	 * Field descriptor form of the Inaccessible annotation type, built from its class name.
	 */
	private static final String INACCESSIBLE_ANNOTATION = 
			"L" + Inaccessible.class.getName().replace('.', '/') + ";";
	
	private static final String FIELD_NAME_PREFIX;
	
	public static boolean isInjectedField(Field field)
	{
		if (BuiltInSelfTest.RECOMPILER.isEnabled())
			testInjectedField(field);
		
		// A field counts as injected only if it is synthetic and carries the prefix; null gives
		// false.
		return 
			field != null && 
			ClassFileInfo.isSynthetic(field.getModifiers()) && 
			field.getName().startsWith(FIELD_NAME_PREFIX);
	}
	
	private static void testInjectedField(Field field)
	{
		if (
			field != null &&
			field.getName().startsWith(FIELD_NAME_PREFIX) &&
			ClassFileInfo.isSynthetic(field.getModifiers()) == false)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled("injected field modifier is not synthetic");
		}
	}
	
	private final String name;
	private final String descriptor;
	private final int accessFlags;

	// picks a random five-digit prefix for the names of injected fields
	static
	{
		// The raw bits of a random double are truncated to an int and retried until the value is
		// non-negative with at least five decimal digits; the first five digits are used, so
		// 1234567 gives "12345". The prefix lasts as long as this loaded class, so only fields
		// named under the same prefix are recognized.
		while(true)
		{
			int value = (int)Double.doubleToRawLongBits(Math.random());
			final String number = String.valueOf(value);
			if (value >= 0 && number.length() >= 5)
			{
				FIELD_NAME_PREFIX = "acmevm$" + number.substring(0, 5/* 0..4 */) + "_";
				break;
			}
		}
	}
	
	/**
	 * 
	 * @param name
	 * 			name of the field, appended to the injected field prefix
	 * @param klass
	 * 			type of the field to inject
	 * @param flags
	 * 			access flags added to the required ones
	 */
	public FieldInjector(
		String name,
		Class klass,
		int flags)
	{
		this(name, Type.getType(klass).getDescriptor(), flags);
	}
	
	public FieldInjector(
		String name,
		String descriptor,
		int flags)
	{
		this.name = FIELD_NAME_PREFIX.concat(name);
		this.descriptor = descriptor;
		this.accessFlags = REQUIRED_ACCESS_FLAGS | flags;
	}

	public String getName()
	{
		return this.name;
	}
	
	public String getDescriptor()
	{
		return this.descriptor;
	}
	
	public void injectField(ReentrantClassVisitor cv)
	{
		// Written with no generic signature and no constant value.
		FieldVisitor fv = cv.getClassWriter().visitField(this.accessFlags, this.name, this.descriptor, null, null);
		
		AnnotationVisitor av = fv.visitAnnotation(INACCESSIBLE_ANNOTATION, true);
		av.visitEnd();
		
		fv.visitEnd();
	}
}
