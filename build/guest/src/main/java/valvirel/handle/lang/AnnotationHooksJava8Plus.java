/*
 * Routes annotation lookups on reflective elements to guest-side results. Each public entry first
 * checks whether the element implements DefaultAnnotatedElementMethodHooks and, if so, lets it
 * answer. Otherwise it calls the host lookup and passes the result through getGuestAnnotation or
 * getGuestAnnotations from AnnotationHooks. The static initializer stores an instance in
 * AnnotationHooks.impl, which is how the base class reaches the overrides at the bottom. The
 * default_ methods rebuild the AnnotationHooks-level lookups from getDeclaredAnnotations and
 * getAnnotation, and the alias methods bind Class and AnnotatedElement entry points to the public
 * lookups.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.lunicore.DefaultAnnotatedElementMethodHooks;
import valvirel.unsafe.IntrinsicImpl;

import sun.reflect.annotation.AnnotationSupport;
import sun.reflect.annotation.AnnotationType;

@Inaccessible
public class AnnotationHooksJava8Plus extends AnnotationHooks {
	static {
		// Runs once, when this class is initialized, so the instance-level hooks below take effect
		// only after something triggers that initialization.
		AnnotationHooks.impl = new AnnotationHooksJava8Plus();
	}

	public static Annotation[] getAnnotationsByType(AnnotatedElement thisObj, Class annotationClass) {
		// Elements implementing the hook interface answer for themselves, so neither the host
		// lookup nor the guest mapping runs for them.
		if (thisObj instanceof DefaultAnnotatedElementMethodHooks) {
			return ((DefaultAnnotatedElementMethodHooks) thisObj).getAnnotationsByType(annotationClass);
		}
		// Any RuntimeException from the host lookup or the mapping is passed to
		// checkAnnotationTypeMismatchException, and the exception it returns is thrown in its
		// place.
		try {
			return getGuestAnnotations(thisObj, thisObj.getAnnotationsByType(annotationClass));
		} catch (RuntimeException maybeATME) {
			throw checkAnnotationTypeMismatchException(maybeATME);
		}
	}

	public static Annotation getDeclaredAnnotation(AnnotatedElement thisObj, Class annotationClass) {
		if (thisObj instanceof DefaultAnnotatedElementMethodHooks) {
			return ((DefaultAnnotatedElementMethodHooks) thisObj).getDeclaredAnnotation(annotationClass);
		}
		try {
			// Single-annotation variant: the host may return null here, and that value is what
			// reaches getGuestAnnotation.
			return getGuestAnnotation(thisObj, thisObj.getDeclaredAnnotation(annotationClass));
		} catch (RuntimeException maybeATME) {
			throw checkAnnotationTypeMismatchException(maybeATME);
		}

	}

	public static Annotation[] getDeclaredAnnotationsByType(AnnotatedElement thisObj, Class annotationClass) {
		if (thisObj instanceof DefaultAnnotatedElementMethodHooks) {
			return ((DefaultAnnotatedElementMethodHooks) thisObj).getDeclaredAnnotationsByType(annotationClass);
		}
		try {
			return getGuestAnnotations(thisObj, thisObj.getDeclaredAnnotationsByType(annotationClass));
		} catch (RuntimeException maybeATME) {
			throw checkAnnotationTypeMismatchException(maybeATME);
		}

	}

	public static Annotation[] default_getAnnotationsByType(AnnotatedElement thisObj, Class annotationClass) {
		// Only directly declared annotations are read first; the superclass is consulted solely as
		// a fallback below.
		Annotation[] result = getDeclaredAnnotationsByType(thisObj, annotationClass);
		// Climbs only when nothing is declared directly, the element is a Class, and the
		// annotation type is marked @Inherited. For example, with B extends A and an @Inherited @R
		// only on A, B yields an empty array, so A's result is returned.
		if (result.length == 0 && thisObj instanceof Class && AnnotationType.getInstance(annotationClass).isInherited()) {
			Class superClass = ((Class) thisObj).getSuperclass();
			// getSuperclass is null for Object, interfaces and primitives; the empty array is then
			// returned unchanged.
			if (superClass != null) {
				// The superclass goes through the full getAnnotationsByType path, including the
				// hook check and the guest mapping.
				result = getAnnotationsByType(superClass, annotationClass);
			}
		}
		return result;
	}

	public static Annotation default_getDeclaredAnnotation(AnnotatedElement thisObj, Class annotationClass) {
		// Fails fast on a null type even when the element has no annotations at all.
		Objects.requireNonNull(annotationClass);
		// Linear scan that returns the first annotation whose type equals annotationClass; it
		// returns null if none matches.
		for (Annotation a : getDeclaredAnnotations(thisObj)) {
			if (annotationClass.equals(a.annotationType())) {
				return (Annotation) annotationClass.cast(a);
			}
		}
		return null;
	}

	public static Annotation[] default_getDeclaredAnnotationsByType(AnnotatedElement thisObj, Class annotationClass) {
		Objects.requireNonNull(annotationClass);
		// toMap is keyed by annotation type, and the merge function keeps the first entry, so
		// duplicate types never make toMap throw. LinkedHashMap keeps declaration order.
		// getDirectlyAndIndirectlyPresent then collects annotations that are directly present plus
		// those held inside a matching container annotation.
		return AnnotationSupport.getDirectlyAndIndirectlyPresent(
				Arrays.stream(getDeclaredAnnotations(thisObj)).collect(
						Collectors.toMap(
								Annotation::annotationType,
								Function.identity(),
								((first, second) -> first),
								LinkedHashMap::new
						)),
				annotationClass);
	}

	public static boolean default_isAnnotationPresent(AnnotatedElement thisObj, Class annotationClass) {
		// Presence is derived from getAnnotation, so it follows the same lookup and mapping rules
		// as that method.
		return getAnnotation(thisObj, annotationClass) != null;
	}

	// alias injections

	@KeepClassMember
	public static Annotation[] AnnotatedElement_getAnnotationsByType(AnnotatedElement thisObj, Class annotationClass) {
		// Forwards unchanged, so callers through AnnotatedElement get the same hook-first,
		// guest-mapped lookup as callers through Class.
		return getAnnotationsByType(thisObj, annotationClass);
	}

	@KeepClassMember
	public static Annotation AnnotatedElement_getDeclaredAnnotation(AnnotatedElement thisObj, Class annotationClass) {
		return getDeclaredAnnotation(thisObj, annotationClass);
	}

	@KeepClassMember
	public static Annotation[] AnnotatedElement_getDeclaredAnnotationsByType(AnnotatedElement thisObj, Class annotationClass) {
		return getDeclaredAnnotationsByType(thisObj, annotationClass);
	}

	/**
	 * The alias names the Class method by its JVM descriptor; the receiver arrives as thisObj.
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
	public static Annotation[] Class_getAnnotationsByType(Class thisObj, Class annotationClass) {
		return getAnnotationsByType(thisObj, annotationClass);
	}

	@IntrinsicImpl(alias = "java/lang/Class.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
	public static Annotation Class_getDeclaredAnnotation(Class thisObj, Class annotationClass) {
		return getDeclaredAnnotation(thisObj, annotationClass);
	}

	@IntrinsicImpl(alias = "java/lang/Class.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
	public static Annotation[] Class_getDeclaredAnnotationsByType(Class thisObj, Class annotationClass) {
		return getDeclaredAnnotationsByType(thisObj, annotationClass);
	}

	// specific implementation-dependent methods

	@Override
	protected boolean instanceOfAnnotatedType(AnnotatedElement thisObj) {
		return thisObj instanceof AnnotatedType;
	}

	@Override
	protected Annotation getGuestAnnotatedTypeAnnotation(AnnotatedElement thisObj, Annotation a) {
		// Precondition: the caller has already checked instanceOfAnnotatedType. Otherwise the
		// exception returned by failIfEnabledWithThrow is thrown.
		if (!instanceOfAnnotatedType(thisObj)) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow("invalid type" + thisObj);
		}

		Type type = ((AnnotatedType) thisObj).getType();
		// A plain Class is used as is.
		if (type instanceof Class) {
			// nothing
		} else {
			// Any other Type, such as a ParameterizedType for List<String>, is replaced by the
			// runtime class of that Type object itself, not by List.
			type = type.getClass();
		}
		// The cast holds on both branches, because type is now either the original Class or a
		// getClass() result.
		return getClassAnnotation((Class) type, a);
	}

	@Override
	protected boolean instanceOfDefaultAnnotatedElementMethodHooks(AnnotatedElement thisObj) {
		return thisObj instanceof DefaultAnnotatedElementMethodHooks;
	}

	@Override
	protected boolean DefaultAnnotatedElementMethodHooks_isAnnotationPresent(AnnotatedElement thisObj, Class annotationClass) {
		// Same precondition as above: the caller must have checked the element's type first.
		if (!instanceOfDefaultAnnotatedElementMethodHooks(thisObj)) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow("invalid type" + thisObj);
		}
		return ((DefaultAnnotatedElementMethodHooks) thisObj).isAnnotationPresent(annotationClass);
	}
}
