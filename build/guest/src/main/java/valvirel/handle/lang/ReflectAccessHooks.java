/*
 * Routes the factory and getter methods of java/lang/reflect/ReflectAccess to code in this
 * package. Each such method is named by JVM descriptor in a MethodHookFor annotation, and some of
 * those annotations also name a JRE set. The newField, newMethod and newConstructor families each
 * come in three shapes. The default shape has an int slot plus generic signature and annotation
 * bytes. The IBM_5/IBM_6 shape carries the slot as a long. The ANY_4 shape has no signature or
 * annotation data. All three forward to ReflectHandle and differ only in how they fill its
 * arguments. The Constructor and Executable getters read values through the static MethodAccess
 * fields, which every call shares.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;

import sun.reflect.ConstructorAccessor;
import sun.reflect.MethodAccessor;

@Inaccessible
public final class ReflectAccessHooks {

	/**
	 * Each MethodAccess pairs BuiltInSelfTest.REFLECTION with an owner.name(params)return
	 * descriptor string. This one reads a Constructor's generic signature for
	 * getConstructorSignature, which uses invokeString.
	 */
	private static final MethodAccess<String> CONSTRUCTOR_GET_SIGNATURE
		= new MethodAccess<String>(
			BuiltInSelfTest.REFLECTION, "java/lang/reflect/Constructor.getSignature()Ljava/lang/String;"
		);

	/**
	 * Typed Integer, but getConstructorSlot reads it through invokeInt, so the slot comes back as
	 * a primitive int.
	 */
	private static final MethodAccess<Integer> CONSTRUCTOR_GET_SLOT
		= new MethodAccess<Integer>(
			BuiltInSelfTest.REFLECTION, "java/lang/reflect/Constructor.getSlot()I"
		);

	/**
	 * Declared raw, so invoke yields Object and getConstructorAnnotations must cast the result to
	 * byte[]. The same holds for the two fields below.
	 */
	private static final MethodAccess CONSTRUCTOR_GET_RAW_ANNOTATIONS
		= new MethodAccess(
			BuiltInSelfTest.REFLECTION, "java/lang/reflect/Constructor.getRawAnnotations()[B"
		);

	private static final MethodAccess CONSTRUCTOR_GET_RAW_PARAMETER_ANNOTATIONS
		= new MethodAccess(
			BuiltInSelfTest.REFLECTION, "java/lang/reflect/Constructor.getRawParameterAnnotations()[B"
		);

	/**
	 * Targets Executable rather than Constructor, so getExecutableTypeAnnotationBytes can pass
	 * either a method or a constructor object. Its hook therefore takes the receiver as plain
	 * Object.
	 */
	private static final MethodAccess EXECUTABLE_GET_TYPE_ANNOTATION_TYPES
		= new MethodAccess(
			BuiltInSelfTest.REFLECTION,
			"java/lang/reflect/Executable.getTypeAnnotationBytes()[B"
		);
	
	/**
	 * Default shape: every argument, including the int slot, passes straight through in order. tag
	 * and prime are not forwarded to ReflectHandle.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;IILjava/lang/String;[B)Ljava/lang/reflect/Field;")
	public static Field newField(
		Tag tag,
		Object prime,
		Class declaringClass,
		String name,
		Class type,
		int modifiers,
		int slot,
		String signature,
		byte[] annotations
	) {
		return ReflectHandle.newField(declaringClass, name, type, modifiers, slot, signature, annotations);
	}

	/**
	 * Here the descriptor carries the slot as J (long), where the default has I. Narrowing to int
	 * keeps only the low 32 bits, so 5L becomes 5 and 4294967301L (2^32 + 5) also becomes 5.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;IJLjava/lang/String;[B)Ljava/lang/reflect/Field;", jre = { JREInfo.IBM_5, JREInfo.IBM_6 })
	public static Field newField_j9(
		Tag tag,
		Object prime,
		Class declaringClass,
		String name,
		Class type,
		int modifiers,
		long slot,
		String signature,
		byte[] annotations
	) {
		return ReflectHandle.newField(
			declaringClass, name, type, modifiers, (int)slot, signature, annotations
		);
	}

	/**
	 * The ANY_4 descriptor ends after the slot, with no generic signature or annotation bytes, so
	 * null fills both positions. ReflectHandle.newField therefore receives null there.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;II)Ljava/lang/reflect/Field;", jre = JREInfo.ANY_4)
	public static Field newField(Tag tag, Object prime, Class declaringClass, String name, Class type, int modifiers, int slot) {
		return ReflectHandle.newField(declaringClass, name, type, modifiers, slot, null, null);
	}

	/**
	 * Parameter order differs from newField. Parameter types, return type and checked exceptions
	 * come before modifiers. Three separate byte arrays follow the signature: annotations,
	 * parameter annotations and the annotation default.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B[B)Ljava/lang/reflect/Method;")
	public static Method newMethod(
		Tag tag,
		Object prime,
		Class declaringClass,
		String name,
		Class[] parameterTypes,
		Class returnType,
		Class[] checkedExceptions,
		int modifiers,
		int slot,
		String signature,
		byte[] annotations,
		byte[] parameterAnnotations,
		byte[] annotationDefault
	) {
		return ReflectHandle.newMethod(
			declaringClass,
			name,
			parameterTypes,
			returnType,
			checkedExceptions,
			modifiers,
			slot,
			signature,
			annotations,
			parameterAnnotations,
			annotationDefault
		);
	}

	/**
	 * Applies the same long-to-int slot narrowing as newField_j9, here for methods. Every other
	 * argument is forwarded in place.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;IJLjava/lang/String;[B[B[B)Ljava/lang/reflect/Method;", jre = { JREInfo.IBM_5, JREInfo.IBM_6 })
	public static Method newMethod_j9(
		Tag tag,
		Object prime,
		Class declaringClass,
		String name,
		Class[] parameterTypes,
		Class returnType,
		Class[] checkedExceptions,
		int modifiers,
		long slot,
		String signature,
		byte[] annotations,
		byte[] parameterAnnotations,
		byte[] annotationDefault
	) {
		return ReflectHandle.newMethod(
			declaringClass,
			name,
			parameterTypes,
			returnType,
			checkedExceptions,
			modifiers,
			(int)slot,
			signature,
			annotations,
			parameterAnnotations,
			annotationDefault
		);
	}

	/**
	 * Fills the four trailing positions, the signature and the three annotation arrays, with null,
	 * since the ANY_4 descriptor has none of them.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;II)Ljava/lang/reflect/Method;", jre = JREInfo.ANY_4)
	public static Method newMethod(
		Tag tag,
		Object prime,
		Class declaringClass,
		String name,
		Class[] parameterTypes,
		Class returnType,
		Class[] checkedExceptions,
		int modifiers,
		int slot
	) {
		return ReflectHandle.newMethod(
			declaringClass, name, parameterTypes, returnType, checkedExceptions, modifiers, slot, null, null, null, null
		);
	}

	/**
	 * Constructors carry no name or return type, so eight values reach
	 * ReflectHandle.newConstructor: two class arrays, modifiers, slot, signature and two
	 * annotation arrays.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B)Ljava/lang/reflect/Constructor;")
	public static Constructor newConstructor(
		Tag tag,
		Object prime,
		Class declaringClass,
		Class[] parameterTypes,
		Class[] checkedExceptions,
		int modifiers,
		int slot,
		String signature,
		byte[] annotations,
		byte[] parameterAnnotations
	) {
		return ReflectHandle.newConstructor(
			declaringClass, parameterTypes, checkedExceptions, modifiers, slot, signature, annotations, parameterAnnotations
		);
	}

	/**
	 * Narrows the long slot to int just as newField_j9 does, then forwards everything else
	 * unchanged.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;IJLjava/lang/String;[B[B)Ljava/lang/reflect/Constructor;", jre = { JREInfo.IBM_5, JREInfo.IBM_6 })
	public static Constructor newConstructor_j9(
		Tag tag,
		Object prime,
		Class declaringClass,
		Class[] parameterTypes,
		Class[] checkedExceptions,
		int modifiers,
		long slot,
		String signature,
		byte[] annotations,
		byte[] parameterAnnotations
	) {
		return ReflectHandle.newConstructor(
			declaringClass,
			parameterTypes,
			checkedExceptions,
			modifiers,
			(int)slot,
			signature,
			annotations,
			parameterAnnotations
		);
	}

	/**
	 * Passes null for signature, annotations and parameter annotations, which the ANY_4 descriptor
	 * lacks.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;II)Ljava/lang/reflect/Constructor;", jre = JREInfo.ANY_4)
	public static Constructor newConstructor(
		Tag tag,
		Object prime,
		Class declaringClass,
		Class[] parameterTypes,
		Class[] checkedExceptions,
		int modifiers,
		int slot
	) {
		return ReflectHandle.newConstructor(
			declaringClass, parameterTypes, checkedExceptions, modifiers, slot, null, null, null
		);
	}
	
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getMethodAccessor(Ljava/lang/reflect/Method;)Lsun/reflect/MethodAccessor;")
	public static MethodAccessor getMethodAccessor(Tag tag, Object prime, Method method) {
		VMLog.__assert(
			false,
			"ReflectAccess.getMethodAccessor() not yet implemented, returning null"
		);
		
		return null;
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.setMethodAccessor(Ljava/lang/reflect/Method;Lsun/reflect/MethodAccessor;)V")
	public static void setMethodAccessor(
		Tag tag, Object prime, Method method, MethodAccessor methodAccessor
	) {
		VMLog.__assert(false, "ReflectAccess.setMethodAccessor() not yet implemented");
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorAccessor(Ljava/lang/reflect/Constructor;)Lsun/reflect/ConstructorAccessor;")
	public static ConstructorAccessor getConstructorAccessor(
		Tag tag, Object prime, Constructor constructor
	) {
		VMLog.__assert(
			false,
			"ReflectAccess.getConstructorAccessor() not yet implemented, returning null"
		);
		
		return null;
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.setConstructorAccessor(Ljava/lang/reflect/Constructor;Lsun/reflect/ConstructorAccessor;)V")
	public static void setConstructorAccessor(
		Tag tag, Object prime, Constructor constructor, ConstructorAccessor constructorAccessor
	) {
		VMLog.__assert(false, "ReflectAccess.setConstructorAccessor() not yet implemented");
	}

	/**
	 * Reads the slot via Constructor.getSlot on each call instead of keeping it here, so the
	 * answer is whatever the Constructor object currently holds.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorSlot(Ljava/lang/reflect/Constructor;)I")
	public static int getConstructorSlot(Tag tag, Object prime, Constructor constructor) {
		return CONSTRUCTOR_GET_SLOT.invokeInt(constructor);
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorSignature(Ljava/lang/reflect/Constructor;)Ljava/lang/String;")
	public static String getConstructorSignature(Tag tag, Object prime, Constructor constructor) {
		// Fetched through invokeString, so no cast is needed here, unlike the three byte-array
		// getters below.
		return CONSTRUCTOR_GET_SIGNATURE.invokeString(constructor);
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorAnnotations(Ljava/lang/reflect/Constructor;)[B")
	public static byte[] getConstructorAnnotations(Tag tag, Object prime, Constructor constructor) {
		return (byte[]) CONSTRUCTOR_GET_RAW_ANNOTATIONS.invoke(constructor);
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorParameterAnnotations(Ljava/lang/reflect/Constructor;)[B")
	public static byte[] getConstructorParameterAnnotations(
		Tag tag, Object prime, Constructor constructor
	) {
		return (byte[]) CONSTRUCTOR_GET_RAW_PARAMETER_ANNOTATIONS.invoke(constructor);
	}

	/**
	 * ex is typed Object because the hooked descriptor takes an Executable. The cast relies on the
	 * invoked method returning a byte array, as its descriptor states.
	 */
	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.getExecutableTypeAnnotationBytes(Ljava/lang/reflect/Executable;)[B")
	public static byte[] getExecutableTypeAnnotationBytes(Tag tag, Object prime, Object ex) {
		return (byte[]) EXECUTABLE_GET_TYPE_ANNOTATION_TYPES.invoke(ex);
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.copyField(Ljava/lang/reflect/Field;)Ljava/lang/reflect/Field;")
	public static Field copyField(Tag tag, Object prime, Field field) {
		VMLog.__assert(
			false,
			"ReflectAccess.copyField() not yet implemented, returning null"
		);
		
		return null;
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.copyMethod(Ljava/lang/reflect/Method;)Ljava/lang/reflect/Method;")
	public static Method copyMethod(Tag tag, Object prime, Method method) {
		VMLog.__assert(
			false,
			"ReflectAccess.copyMethod() not yet implemented, returning null"
		);
		
		return null;
	}

	@MethodHookFor(method = "java/lang/reflect/ReflectAccess.copyConstructor(Ljava/lang/reflect/Constructor;)Ljava/lang/reflect/Constructor;")
	public static Constructor copyConstructor(Tag tag, Object prime, Constructor constructor) {
		VMLog.__assert(
			false,
			"ReflectAccess.copyConstructor() not yet implemented, returning null"
		);
		
		return null;
	}
}
