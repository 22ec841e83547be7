/*
 * Adds generic-type, annotation and generic-string hooks to the Field hooks, still answered from
 * the Field's backend. The generic signature and the parsed FieldRepository are cached in the
 * Field's own signature and genericInfo fields the first time they are requested. getGenericType
 * reads the signature through getGenericSignature and, only when it is non-null, builds the
 * repository from that signature and a factory for the declaring class.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooks;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.FieldRepository;
import sun.reflect.generics.scope.ClassScope;

@Inaccessible
public class FieldHooksJava5Plus extends FieldHooks {
	
	// Interposition methods =====================================================================================

	@MethodHookFor(method = "java/lang/reflect/Field.toGenericString()Ljava/lang/String;")
	public static String toGenericString(Tag tag, Field impl) {
		// Like toString, but a parameterized or type-variable field type prints through
		// Type.toString, e.g. java.util.List<java.lang.String>; plain classes, arrays included, go
		// through getTypeName, whose first two parameters are unused, hence the nulls.
		int mod = getModifiers(tag, impl);
		Type fieldType = getGenericType(tag, impl);
		return (((mod == 0) ? "" : (Modifier.toString(mod) + " "))
								+ ((fieldType instanceof Class) ? getTypeName(null, null, (Class)fieldType) : fieldType.toString()) + " "
								+ getTypeName(null, null, getDeclaringClass(tag, impl)) + "."
								+ getName(tag, impl));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getGenericType()Ljava/lang/reflect/Type;")
	public static Type getGenericType(Tag tag, Field impl) {
		// Without a generic signature the raw type from the backend is returned and no repository
		// is built.
		if (getGenericSignature(tag, impl) != null)
			return getGenericInfo(tag, impl).getGenericType();
		else { return getType(tag, impl); }
	}


	@MethodHookFor(method = "java/lang/reflect/Field.isAnnotationPresent(Ljava/lang/Class;)Z")
	public static boolean isAnnotationPresent(Tag tag, Field impl, Class<? extends Annotation> annotationType) {
		return AnnotationHooks.isAnnotationPresent(getBackend(tag), annotationType);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
	public static Annotation[] getDeclaredAnnotations(Tag tag, Field impl) {
		return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotations()[Ljava/lang/annotation/Annotation;")
	public static Annotation[] getAnnotations(Tag tag, Field impl) {
		return AnnotationHooks.getAnnotations(getBackend(tag));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
	public static Annotation getAnnotation(Tag tag, Field impl, Class annotationType) {
		return AnnotationHooks.getAnnotation(getBackend(tag), annotationType);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getTypeAnnotationBytes0()[B")
	public static byte[] getTypeAnnotationBytes0(Tag tag, Field impl) {
		return getBackend(tag).getTypeAnnotationBytes();
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getGenericSignature()Ljava/lang/String;")
	public static String getGenericSignature(Tag tag, Field impl) {
		// Caches the backend's signature in the Field; a null from the backend leaves the cache
		// empty, so the backend is asked again on every call.
		if (PrivilegedAccessor.getSignature(impl) == null)
			PrivilegedAccessor.setSignature(impl, getBackend(tag).getGenericSignature());

		return PrivilegedAccessor.getSignature(impl);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getFactory()Lsun/reflect/generics/factory/GenericsFactory;")
	public static GenericsFactory getFactory(Tag tag, Field impl) {
		// Field is a member of some class (returns Class<?> here)
		Class<?> c = getDeclaringClass(tag, impl);

		// The declaring class's scope lets the signature parser resolve type variables of that
		// class.
		return CoreReflectionFactory.make(c, ClassScope.make(c));
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getGenericInfo()Lsun/reflect/generics/repository/FieldRepository;")
	public static FieldRepository getGenericInfo(Tag tag, Field impl) {
		// Built once and then cached; building it reads the signature through getGenericSignature,
		// which fills that cache too. getGenericType calls this only after finding a non-null
		// signature.
		if (PrivilegedAccessor.getGenericInfo(impl) == null)
			PrivilegedAccessor.setGenericInfo(impl, FieldRepository.make(getGenericSignature(tag, impl), getFactory(tag, impl)));

		return PrivilegedAccessor.getGenericInfo(impl);
	}

	/**
	 * Inside this class the name refers to this nested accessor, which hides the one in
	 * FieldHooks; it reads and writes Field's private signature and genericInfo fields.
	 */
	public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		protected static String getSignature(Field field) {
			return field.signature;
		}

		protected static void setSignature(Field field, String signature) {
			field.signature = signature;
		}

		protected static FieldRepository getGenericInfo(Field field) {
			return field.genericInfo;
		}

		protected static void setGenericInfo(Field field, FieldRepository genericInfo) {
			field.genericInfo = genericInfo;
		}
	}
}
