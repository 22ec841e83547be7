/*
 * Decides which classes, methods, fields and constructors guest code may see through reflection,
 * and wraps the Class lookup calls so that hidden members look absent. Single-member filters
 * return the member or null. The array filters run those filters over each element, compact the
 * survivors into the front of the same array, and copy only when something was removed. Lookup
 * wrappers call the matching Class method, filter the result, and turn a hidden member into
 * NoSuchMethodException, with the message built by noMethodError, or NoSuchFieldException. Public
 * method and field lookups go to PublicMethodGettersForGuest and PublicFieldGettersForGuest.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.StringUtils;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.recompiler.GuestRecompiler;

@Inaccessible
public final class GuestReflectionFilter {


	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Read once when the class initialises, so debug logging here is fixed from then on, unlike
	 * the unit test mode flag, which every filter queries on each call.
	 */
	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	private static final LogCategory LOG_CATEGORY = LogCategory.GUEST_REFLECT_FILTER;

	private static final Class INACCESSIBLE_CLASS = Inaccessible.class;
	private static final Class ANNOTATION_CLASS = Annotation.class;

	/**
	 * Shared by the three member filters to decide which members declared inside the valvirel
	 * package may still pass.
	 */
	private static final ThirdPartyFilter THIRD_PARTY_FILTER = new ThirdPartyFilter();

	/**
	 * Obtained once when the class initialises and asked whether a method or field was injected by
	 * the recompiler; constructors are never checked against it.
	 */
	private static final GuestRecompiler GUEST_RECOMPILER = GuestRecompiler.getRecompiler();

	/**
	 * Package-private; most members are static, but getClasses and getDeclaredClasses are instance
	 * methods and need an instance.
	 */
	GuestReflectionFilter() {
		// Util class
	}

	/**
	 * Returns null for null input, and the caller's array is changed whenever something is hidden.
	 * Example: with [a, b, c] and b hidden, a stays at 0, b is skipped and c moves to index 1, so
	 * a new array [a, c] is returned and the input is left as [a, c, c].
	 */
	public static Method[] filterMethods(Method[] methods) {
		if (methods == null) return null;

		int kept = 0;
		for (int i = 0; i < methods.length; i++) {
			// Check if need filtering
			final Method method = filterMethod(methods[i]);

			// Method accessible
			if (method != null) {
				if (kept < i) {
					methods[kept] = method;
				}
				kept++;
			}
		}

		// When nothing was hidden, nothing was moved, so the original array is returned without a
		// copy.
		if (kept == methods.length) {
			return methods;
		} else {
			Method[] keptMembers = new Method[kept];
			System.arraycopy(methods, 0, keptMembers, 0, kept);
			return keptMembers;
		}
	}

	private static boolean isInaccessibleAnnotationPresent(AnnotatedElement element) {
		boolean ret;
		try {
			// An annotation that cannot be read counts as absent, so the element stays visible
			// unless another check hides it.
			ret = element.isAnnotationPresent(INACCESSIBLE_CLASS);
		} catch (Exception e) {
			// Broken annotation class
			ret = false;
		}
		return ret;
	}

	public static Method filterMethod(Method method) {
		if (method == null) return null;
		final Class clazz = method.getDeclaringClass();

		// Members of annotation types pass before any other check, even when they carry
		// @Inaccessible.
		if (ANNOTATION_CLASS.isAssignableFrom(clazz)) return method;
		if (DebugOptions.isHostUnitTestsRunAndExitMode()) return method;

		// Hidden if the declaring class or the method carries @Inaccessible, or the recompiler
		// injected it. Otherwise members outside the valvirel package pass, and those inside pass
		// only when ThirdPartyFilter both defines and allows them.
		if (!isInaccessibleAnnotationPresent(clazz) &&
				!isInaccessibleAnnotationPresent(method) &&
				!isInjectedMethod(method)) {
			if (clazz.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
				// Missing annotation inside valvirel package
				if (IS_DEBUG) {
					VMLog.warn(LOG_CATEGORY, "Missing @Inaccessible annotation for method " + method.getName() + " for valvirel " + clazz);
				}

				// Both ThirdPartyFilter checks must succeed; failing either one falls through to
				// the filtered-out path below.
				if (THIRD_PARTY_FILTER.isObnonexMethodTypeDefined(method) && THIRD_PARTY_FILTER.isSafeObnonexMember(clazz, method)) {
					return method;
				}
			} else {
				return method;
			}
		}

		if (IS_DEBUG) {
			VMLog.info(LOG_CATEGORY, "Filtering out method " + method.getName() + " for valvirel " + clazz);
		}

		// Null marks a hidden member, and the array filters and lookup wrappers rely on that.
		return null;
	}

	private static boolean isInjectedMethod(Method method) {
		return GUEST_RECOMPILER.isInjectedMethod(method);
	}

	public static Field[] filterFields(Field[] fields) {
		if (fields == null) return null;

		int kept = 0;
		for (int i = 0; i < fields.length; i++) {
			// Check if need filtering
			final Field field = filterField(fields[i]);

			// Field accessible
			if (field != null) {
				if (kept < i) {
					fields[kept] = field;
				}
				kept++;
			}
		}

		if (kept == fields.length) {
			return fields;
		} else {
			Field[] keptMembers = new Field[kept];
			System.arraycopy(fields, 0, keptMembers, 0, kept);
			return keptMembers;
		}
	}

	public static Field filterField(Field field) {
		if (field == null) return null;
		final Class clazz = field.getDeclaringClass();

		// Same rules as filterMethod, except that the recompiler is asked about injected fields.
		if (ANNOTATION_CLASS.isAssignableFrom(clazz)) return field;
		if (DebugOptions.isHostUnitTestsRunAndExitMode()) return field;

		if (!isInaccessibleAnnotationPresent(clazz) &&
				!isInaccessibleAnnotationPresent(field) &&
				!isInjectedField(field)) {
			if (clazz.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
				// Missing annotation inside valvirel package
				if (IS_DEBUG) {
					VMLog.warn(LOG_CATEGORY, "Missing @Inaccessible annotation for field " + field.getName() + " for valvirel " + clazz);
				}

				if (THIRD_PARTY_FILTER.isObnonexFieldTypeDefined(field) && THIRD_PARTY_FILTER.isSafeObnonexMember(clazz, field)) {
					return field;
				}
			} else {
				return field;
			}
		}

		if (IS_DEBUG) {
			VMLog.info(LOG_CATEGORY, "Filtering out field " + field.getName() + " for valvirel " + clazz);
		}

		return null;
	}

	private static boolean isInjectedField(Field field) {
		return GUEST_RECOMPILER.isInjectedField(field);
	}

	public static Constructor[] filterConstructors(Constructor[] cons) {
		if (cons == null) return null;

		int kept = 0;
		for (int i = 0; i < cons.length; i++) {
			// Check if need filtering
			final Constructor con = filterConstructor(cons[i]);

			// Constructor accessible
			if (con != null) {
				if (kept < i) {
					cons[kept] = con;
				}
				kept++;
			}
		}

		if (kept == cons.length) {
			return cons;
		} else {
			Constructor[] keptMembers = new Constructor[kept];
			System.arraycopy(cons, 0, keptMembers, 0, kept);
			return keptMembers;
		}
	}

	public static Constructor filterConstructor(Constructor con) {
		if (con == null) return null;
		final Class clazz = con.getDeclaringClass();

		if (ANNOTATION_CLASS.isAssignableFrom(clazz)) return con;
		if (DebugOptions.isHostUnitTestsRunAndExitMode()) return con;

		// Constructors are hidden only by @Inaccessible on the constructor or its class, or by the
		// valvirel package rule; no injection check applies.
		if (!isInaccessibleAnnotationPresent(clazz) &&
				!isInaccessibleAnnotationPresent(con)) {
			if (clazz.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
				// Missing annotation inside valvirel package
				if (IS_DEBUG) {
					VMLog.warn(LOG_CATEGORY, "Missing @Inaccessible annotation for constructor " + con.getName() + " for valvirel " + clazz);
				}

				if (THIRD_PARTY_FILTER.isObnonexConstructorTypeDefined(con) && THIRD_PARTY_FILTER.isSafeObnonexMember(clazz, con)) {
					return con;
				}
			} else {
				return con;
			}
		}

		if (IS_DEBUG) {
			VMLog.info(LOG_CATEGORY, "Filtering out constructor " + con.getName() + " for valvirel " + clazz);
		}

		return null;
	}

	public static NoSuchMethodException noMethodError(Class clazz, String methodName, Class[] params) {
		String[] classNames;
		// A null parameter array gives empty parentheses and each null entry is written as null,
		// so the message has the shape Name.method(A, null).
		if (params != null) {
			classNames = new String[params.length];
			for (int i = 0; i < params.length; i++) {
				classNames[i] = nameOrNull(params[i]);
			}
		} else {
			classNames = EMPTY_STRING_ARRAY;
		}
		// Class and parameter names come from NSLRManager.getName rather than Class.getName.
		String message = String.format(
				"%s.%s(%s)",
				NSLRManager.getName(clazz),
				methodName,
				StringUtils.join(classNames, ", "));

		return new NoSuchMethodException(message);
	}

	private static String nameOrNull(Class classToName) {
		return classToName == null ? "null" : NSLRManager.getName(classToName);
	}

	public static Class[] filterClasses(Class[] classes) {
		// Null and empty arrays are returned as given; any other array goes through the same
		// in-place compaction as filterMethods.
		if (classes == null || classes.length == 0) {
			return classes;
		}

		int cur = 0;
		for (int i = 0; i < classes.length; i++) {
			Class clazz = filterClass(classes[i]);
			if (clazz != null) {
				if (cur < i) {
					classes[cur] = clazz;
				}
				cur++;
			}
		}

		// Nothing to filter out
		if (cur == classes.length) {
			return classes;
		}

		Class[] keptClasses = new Class[cur];
		System.arraycopy(classes, 0, keptClasses, 0, cur);
		return keptClasses;
	}

	/**
	 * Unlike member filtering there is no exemption for annotation types, and every class in the
	 * valvirel package is hidden. Other classes pass only when loaded by a ClassLoaderBackend, or
	 * by the bootstrap loader (null) and accepted as a kernel class; any other loader hides them.
	 */
	public static Class filterClass(Class clazz) {
		if (clazz == null) {
			return null;
		}

		if (DebugOptions.isHostUnitTestsRunAndExitMode()) {
			return clazz;
		}

		if (!isInaccessibleAnnotationPresent(clazz)) {
			if (!clazz.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
				ClassLoader loader = clazz.getClassLoader();
				if (loader instanceof ClassLoaderBackend) {
					return clazz;
				} else if (loader == null) {
					if (KernelClassVerifier.isKernelClass(clazz)) {
						return clazz;
					}
				}
			}
		}

		if (IS_DEBUG) {
			VMLog.info(LOG_CATEGORY, "Filtering out class member=" + clazz);
		}

		return null;
	}

	public Class[] getClasses(Class clazz) {
		// Only public member classes that filterClass accepts are returned, and the array from
		// Class.getClasses is compacted in place.
		return filterClasses(clazz.getClasses());
	}

	public Class[] getDeclaredClasses(Class clazz) {
		return filterClasses(clazz.getDeclaredClasses());
	}

	public static Method[] getMethods(Class clazz) {
		return PublicMethodGettersForGuest.getMethodsForGuest(clazz);
	}

	public static Method getMethod(Class clazz, String methodName, Class<?>... argumentTypes) throws NoSuchMethodException {
		// A null result from the helper covers both a missing and a hidden method, and both
		// produce the same exception.
		Method meth = PublicMethodGettersForGuest.getMethodForGuest(clazz, methodName, argumentTypes);
		if (meth != null) {
			return meth;
		}

		throw noMethodError(clazz, methodName, argumentTypes);
	}

	public static Field[] getFields(Class clazz) {
		return PublicFieldGettersForGuest.getFieldsForGuest(clazz);
	}

	public static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
		Field field = PublicFieldGettersForGuest.getFieldForGuest(clazz, fieldName);
		if (field != null) {
			return field;
		}

		throw new NoSuchFieldException(fieldName);
	}

	public static Method[] getDeclaredMethods(Class clazz) {
		return filterMethods(clazz.getDeclaredMethods());
	}

	public static Method getDeclaredMethod(Class clazz, String methodName, Class<?>... argumentTypes) throws NoSuchMethodException {
		// Class.getDeclaredMethod already throws NoSuchMethodException when the method is absent,
		// and a hidden method is turned into the same exception type, so guests cannot tell hidden
		// from absent.
		Method method = filterMethod(clazz.getDeclaredMethod(methodName, argumentTypes));
		if (method != null) {
			return method;
		}

		throw noMethodError(clazz, methodName, argumentTypes);
	}

	public static Field[] getDeclaredFields(Class clazz) {
		return filterFields(clazz.getDeclaredFields());
	}

	public static Field getDeclaredField(Class clazz, String fieldName) throws NoSuchFieldException {
		Field field = filterField(clazz.getDeclaredField(fieldName));
		if (field != null) {
			return field;
		}

		throw new NoSuchFieldException(fieldName);
	}

	public static Constructor<?>[] getDeclaredConstructors(Class clazz) {
		return filterConstructors(clazz.getDeclaredConstructors());
	}

	public static Constructor getDeclaredConstructor(Class clazz, Class<?>... argumentTypes) throws NoSuchMethodException {
		Constructor con = filterConstructor(clazz.getDeclaredConstructor(argumentTypes));
		if (con != null) {
			return con;
		}

		// Constructors are reported under the name <init>.
		throw noMethodError(clazz, "<init>", argumentTypes);
	}

	public static Constructor<?>[] getConstructors(Class clazz) {
		return filterConstructors(clazz.getConstructors());
	}

	public static Constructor getConstructor(Class clazz, Class<?>... argumentTypes) throws NoSuchMethodException {
		Constructor con = filterConstructor(clazz.getConstructor(argumentTypes));
		if (con != null) {
			return con;
		}

		throw noMethodError(clazz, "<init>", argumentTypes);
	}

	public static Method getEnclosingMethod(Class clazz) {
		// Null for classes not declared inside a method; a hidden enclosing method also gives
		// null.
		Method enclosingMethod = clazz.getEnclosingMethod();
		if (enclosingMethod == null) {
			return null;
		}
		return filterMethod(enclosingMethod);
	}

	public static Constructor getEnclosingConstructor(Class clazz) {
		Constructor enclosingConstructor = clazz.getEnclosingConstructor();
		if (enclosingConstructor == null) {
			return null;
		}
		return filterConstructor(enclosingConstructor);
	}

	public static Object newInstance(Class clazz) throws InstantiationException, IllegalAccessException {
		try {
			// Only the no-argument declared constructor is checked; if it is hidden,
			// InstantiationException with the class name is thrown before anything is created.
			if (filterConstructor(clazz.getDeclaredConstructor()) == null) {
				throw new InstantiationException(NSLRManager.getName(clazz));
			}
		} catch (NoSuchMethodException e) {
			// No such constructor: Class.newInstance reports it below
		}
		// Reached when the constructor is visible or absent; in the absent case Class.newInstance
		// raises its own error.
		return clazz.newInstance();
	}
}
