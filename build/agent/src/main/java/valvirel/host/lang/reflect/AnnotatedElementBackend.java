/*
 * Implements AnnotatedElement over either a host annotated element or a FakeMemberInfo. The two
 * package-private constructors set one of these and leave the other null. Annotation queries
 * forward to the host element, and for a fake member they return null, false or empty arrays.
 * Methods such as getAnnotationsByType and Executable.getParameterAnnotations are reached through
 * MethodAccess handles built from descriptor strings rather than linked directly. A lazily built
 * AnnotationCache maps host annotation instances to guest ones; it is written under the object's
 * lock and read without it.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.lang.AnnotationCache;

@Inaccessible
public abstract class AnnotatedElementBackend implements java.lang.reflect.AnnotatedElement {

	/**
	 * Null when the backend wraps a fake member, so the methods that test this field rather than
	 * fakeMember fall back to null, false or empty arrays.
	 */
	final java.lang.reflect.AnnotatedElement annotatedElement;
	/**
	 * Volatile so that getGuestAnnotation can read it without locking and still see a cache fully
	 * published by setGuestAnnotation.
	 */
	private volatile AnnotationCache annotations;
	/**
	 * Non-null only for members built from class-file data with no host reflection object. The
	 * ByType, single declared-annotation and parameter-annotation methods branch on this field
	 * instead of annotatedElement.
	 */
	protected final FakeMemberInfo fakeMember;
	/**
	 * These three handles are created on the first call of the matching method and then shared by
	 * every instance.
	 */
	private static MethodAccess<Annotation[]> getAnnotationsByType;
	private static MethodAccess<Annotation> getDeclaredAnnotation;
	private static MethodAccess<Annotation[]> getDeclaredAnnotationsByType;

	AnnotatedElementBackend(java.lang.reflect.AnnotatedElement element) {
		this(element, null);
	}

	AnnotatedElementBackend(FakeMemberInfo fake) {
		this(null, fake);
	}

	private AnnotatedElementBackend(java.lang.reflect.AnnotatedElement element,
			FakeMemberInfo fake) {
		annotatedElement = element;
		fakeMember = fake;
	}

	/**
	 * Get the guest annotation instance already associated with the given host
	 * annotation instance.
	 * 
	 * <p>
	 * Note that the annotation cache is lazily instantiated only when
	 * necessary, since most host annotations are never mapped to a guest
	 * annotation.
	 * 
	 * @see #setGuestAnnotation(Annotation, Annotation)
	 * @param hostAnnotation
	 *            the leaf level host annotation instance
	 * @return the public guest annotation instance or null
	 */
	public java.lang.annotation.Annotation getGuestAnnotation(
			java.lang.annotation.Annotation hostAnnotation) {
		// Reads the volatile field once, so the null check and the lookup use the same cache.
		// Before any setGuestAnnotation call this returns null without allocating a cache.
		AnnotationCache cache = annotations;
		if (cache == null) {
			return null;
		}
		return cache.get(hostAnnotation);
	}

	/** lock on monitor object */
	public synchronized java.lang.annotation.Annotation setGuestAnnotation(
			java.lang.annotation.Annotation hostAnnotation,
			java.lang.annotation.Annotation guestAnnotation) {
		// Creating the cache inside the synchronized method means two concurrent first writers
		// share one cache instead of each publishing its own. The return value is whatever the
		// cache's put yields.
		if (annotations == null) {
			annotations = new AnnotationCache();
		}
		return annotations.put(hostAnnotation, guestAnnotation);
	}

	@Override
	public final java.lang.annotation.Annotation getAnnotation(
			Class annotationClass) {
		if (annotatedElement != null) {
			return annotatedElement.getAnnotation(annotationClass);
		}
		return null;
	}

	@Override
	public final java.lang.annotation.Annotation[] getAnnotations() {
		if (annotatedElement != null) {
			return annotatedElement.getAnnotations();
		}
		return new java.lang.annotation.Annotation[0];
	}

	@Override
	@SuppressWarnings("unchecked")
	public final java.lang.annotation.Annotation[] getAnnotationsByType(
			Class annotationClass) {
		// A fake member has no host element to query, so the empty array is returned before the
		// handle is ever resolved.
		if (fakeMember != null) {
			return new java.lang.annotation.Annotation[0];
		}
		if (getAnnotationsByType == null) {
			getAnnotationsByType = new MethodAccess<>(
					BuiltInSelfTest.REFLECTION,
					"java/lang/reflect/AnnotatedElement.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
		}
		return getAnnotationsByType.invoke(annotatedElement, annotationClass);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final java.lang.annotation.Annotation getDeclaredAnnotation(
			Class annotationClass) {
		if (fakeMember != null) {
			return null;
		}
		if (getDeclaredAnnotation == null) {
			getDeclaredAnnotation = new MethodAccess<>(
					BuiltInSelfTest.REFLECTION,
					"java/lang/reflect/AnnotatedElement.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
		}
		return getDeclaredAnnotation.invoke(annotatedElement, annotationClass);
	}

	@Override
	public final java.lang.annotation.Annotation[] getDeclaredAnnotations() {
		if (annotatedElement != null) {
			return annotatedElement.getDeclaredAnnotations();
		}
		return new java.lang.annotation.Annotation[0];
	}

	@Override
	@SuppressWarnings("unchecked")
	public final java.lang.annotation.Annotation[] getDeclaredAnnotationsByType(
			Class annotationClass) {
		if (fakeMember != null) {
			return new java.lang.annotation.Annotation[0];
		}
		if (getDeclaredAnnotationsByType == null) {
			getDeclaredAnnotationsByType = new MethodAccess<>(
					BuiltInSelfTest.REFLECTION,
					"java/lang/reflect/AnnotatedElement.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
		}
		return getDeclaredAnnotationsByType.invoke(annotatedElement,
				annotationClass);
	}

	@Override
	public final boolean isAnnotationPresent(Class annotationClass) {
		if (annotatedElement != null) {
			return annotatedElement.isAnnotationPresent(annotationClass);
		}
		return false;
	}

	/**
	 * Used only as a runtime type test, so parameter annotations can be read from any host
	 * Executable when that type exists on the host.
	 */
	private static ObjectAccess executableAccess = new ObjectAccess<>(
			BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable");

	private static MethodAccess<java.lang.annotation.Annotation[][]> getParameterAnnotations = new MethodAccess<>(
			BuiltInSelfTest.REFLECTION,
			"java/lang/reflect/Executable.getParameterAnnotations()[[Ljava/lang/annotation/Annotation;");

	public final java.lang.annotation.Annotation[][] getParameterAnnotations() {
		if (fakeMember != null) {
			// Returns one empty inner array per declared parameter. For example, three fake
			// parameters give new Annotation[3][0], the same shape a host method returns when none
			// of its parameters is annotated.
			return new java.lang.annotation.Annotation[fakeMember.parameterTypes.length][0];
		}
		if (executableAccess.isSupported()
				&& executableAccess.isInstanceOf(annotatedElement)) {
			// Executable is only present on newer hosts, so it is reached
			// through MethodAccess
			return getParameterAnnotations.invoke(annotatedElement);
		}
		// Reached when the Executable test above does not match; Method and Constructor are then
		// tried directly.
		if (annotatedElement instanceof java.lang.reflect.Method) {
			return ((java.lang.reflect.Method) annotatedElement)
					.getParameterAnnotations();
		}
		if (annotatedElement instanceof java.lang.reflect.Constructor) {
			return ((java.lang.reflect.Constructor) annotatedElement)
					.getParameterAnnotations();
		}
		// Any other element type, such as a field, ends here. Whatever the assert does, the
		// InternalError makes sure the method never returns normally for such an element.
		VMLog.__assert(false, "illegal call for type=" + annotatedElement);
		throw new InternalError("Annotation error");
	}
}
