/*
 * Implements, as intrinsics, the Java 8 reflection methods on Class and Type named in each alias.
 * Each entry point throws NoSuchMethodError when the booted JRE is not compatible with Java 8,
 * either directly or through Type_getTypeName. The two annotated-type methods pass the class's raw
 * type-annotation bytes and its constant pool to the JDK's TypeAnnotationParser. The type-name
 * methods send Class instances to Class_getTypeName, which writes arrays as the element name plus
 * one "[]" per dimension, and leave other Type objects to their own getTypeName.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;

import valvirel.core.recompiler.JREInfo;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;
import valvirel.unsafe.IntrinsicImpl;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotationParser;

/**
 * Implementations of Java 8 java.lang.Class and java.lang.reflect.Type intrinsics.
 *
 */
@Inaccessible
public final class ClassHandleJava8Plus
{

	//
	//
	// Annotation support
	//
	//


	// Class

	@IntrinsicImpl(alias="java/lang/Class.getAnnotatedSuperclass()Ljava/lang/reflect/AnnotatedType;")
	public static AnnotatedType Class_getAnnotatedSuperclass(final Class clazz)
	{
		// Under a JRE older than Java 8 the method is reported as missing, as it would be on that
		// platform.
		if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
			throw new NoSuchMethodError("java/lang/Class.getAnnotatedSuperclass()Ljava/lang/reflect/AnnotatedType;");
		}

		// These kinds of class have no annotated superclass, so the parser is not consulted for
		// them.
		if (clazz == Object.class || clazz.isInterface() || clazz.isArray() || clazz.isPrimitive() || clazz == Void.TYPE) {
			return null;
		}
		else {
			// The constant pool, obtained through SharedSecrets, lets the parser resolve the
			// indices found in the raw annotation bytes.
			return TypeAnnotationParser.buildAnnotatedSuperclass(ClassBackend.getTypeAnnotationBytes(clazz),
					SharedSecrets.getJavaLangAccess().getConstantPool(clazz), clazz);
		}
	}

	@IntrinsicImpl(alias="java/lang/Class.getAnnotatedInterfaces()[Ljava/lang/reflect/AnnotatedType;")
	public static AnnotatedType[] Class_getAnnotatedInterfaces(final Class clazz)
	{
		if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
			throw new NoSuchMethodError("java/lang/Class.getAnnotatedInterfaces()[Ljava/lang/reflect/AnnotatedType;");
		}

		return TypeAnnotationParser.buildAnnotatedInterfaces(ClassBackend.getTypeAnnotationBytes(clazz),
				SharedSecrets.getJavaLangAccess().getConstantPool(clazz), clazz);
	}

	@IntrinsicImpl(alias="java/lang/Class.getTypeName()Ljava/lang/String;")
	public static String Class_getTypeName(final Class clazz)
	{
		if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
			throw new NoSuchMethodError("java/lang/reflect/Type.getTypeName()Ljava/lang/String;");
		}

		if (clazz.isArray()) {
			try {
				// Strips every array level while counting it. For String[][] the loop runs twice,
				// leaving cl as String, so the result is String's name from ClassHandle.getName
				// followed by "[][]".
				int dimensions = 0;
				Class<?> cl = clazz;
				while (cl.isArray()) {
					dimensions++;
					cl = cl.getComponentType();
				}
				StringBuilder sb = new StringBuilder();
				sb.append(ClassHandle.getName(cl));

				for (int i = 0; i < dimensions; i++) {
					sb.append("[]");
				}

				return sb.toString();
			}
			catch (Throwable e) {
			}
		}

		// Non-array classes, and arrays whose naming above threw, get the plain name from
		// ClassHandle.getName.
		return ClassHandle.getName(clazz);
	}


	// reflect.Type

	@IntrinsicImpl(alias="java/lang/reflect/Type.getTypeName()Ljava/lang/String;")
	public static String Type_getTypeName(final Type type)
	{
		if (!BootInfo.getJRE().isCompatible(JREInfo.ANY_8)) {
			throw new NoSuchMethodError("java/lang/reflect/Type.getTypeName()Ljava/lang/String;");
		}

		// Only Class instances get the array-aware naming; every other Type implementation answers
		// for itself.
		if (type instanceof Class) {
			return Class_getTypeName((Class)type);
		}
		else {
			return type.getTypeName();
		}
	}

	@IntrinsicImpl(alias="java/lang/reflect/GenericArrayType.getTypeName()Ljava/lang/String;")
	public static String GenericArrayType_getTypeName(final Type type)
	{
		// The four subtype aliases share Type_getTypeName, so the version check and the Class
		// routing apply to them too.
		return Type_getTypeName(type);
	}

	@IntrinsicImpl(alias="java/lang/reflect/ParameterizedType.getTypeName()Ljava/lang/String;")
	public static String ParameterizedType_getTypeName(final Type type)
	{
		return Type_getTypeName(type);
	}

	@IntrinsicImpl(alias="java/lang/reflect/TypeVariable.getTypeName()Ljava/lang/String;")
	public static String TypeVariable_getTypeName(final Type type)
	{
		return Type_getTypeName(type);
	}

	@IntrinsicImpl(alias="java/lang/reflect/WildcardType.getTypeName()Ljava/lang/String;")
	public static String WildcardType_getTypeName(final Type type)
	{
		return Type_getTypeName(type);
	}
}
