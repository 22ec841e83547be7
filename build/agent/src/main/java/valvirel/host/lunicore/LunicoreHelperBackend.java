/*
 * Resolves members of kernel classes from descriptor strings, maps host fields, methods and
 * constructors to trap methods declared in registered guest helper classes, and hides hook targets
 * that apply to the guest JRE but not to the host. It also supplies serialization fix-ups for
 * StringBuilder, StringBuffer, Throwable, MethodType and SerializedLambda. These reach private JDK
 * fields and methods through FieldAccess, MethodAccess and ConstructorAccess, and through a
 * privileged nested accessor. Class initialization runs a SerializedLambda self-test and, on IBM
 * hosts, resolves the MethodType fields that deserialization later writes. Trap lookups search
 * LUNICORE_HELPER_GUEST_CLASSES in the order addGuestLunicoreHelperClass filled it.
 */
package valvirel.host.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class LunicoreHelperBackend {
	/**
	 * Set only on IBM hosts by the static block and read only on that path of
	 * java_lang_invoke_MethodType_readObject; null on other hosts, or if neither candidate field
	 * name resolves.
	 */
	private static final Field METHOD_TYPE_RETURN_TYPE_FIELD;
	private static final Field METHOD_TYPE_ARGUMENTS_FIELD;
	/**
	 * Expected name of the trap class passed to the getTrapMethodFor methods; any other class, or
	 * null, is reported as invalid.
	 */
	private static final String LUNICORE_HELPER = ProGuardNames.valvirel_handle_lunicore_LunicoreHelper;

	/**
	 * Writes Throwable.stackTrace directly, which is how null gets stored there, because
	 * Throwable.setStackTrace rejects a null array.
	 */
	private static final FieldAccess <StackTraceElement[]> stackTraceFieldAccess;

	//java.lang.invoke.SerializedLambda
	private static ObjectAccess serializedLambdaType = new ObjectAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda");

	/**
	 * Ten-argument SerializedLambda constructor, used by the static self-test and by
	 * SerializedLambda_readResolve to build a fresh lambda from decoded names.
	 */
	private static ConstructorAccess<Serializable> serializedLambda = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.<init>(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V");
	private static FieldAccess <Class> getCapturingClass = new FieldAccess (BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.capturingClass");

	/**
	 * Read as a static int with getInt(null) to supply the implementation method kind of the
	 * self-test lambda.
	 */
	private static FieldAccess refInvokeInterface = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandleInfo.REF_invokeInterface");

	/**
	 * On non-IBM hosts these two validate the return and parameter types before a deserialized
	 * MethodType is initialized.
	 */
	private static MethodAccess checkRtypeMethod = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/MethodType.checkRtype(Ljava/lang/Class;)V");
	private static MethodAccess checkPtypesMethod = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/MethodType.checkPtypes([Ljava/lang/Class;)I");

	/**
	 * May be absent on a given host; isSupported decides between calling it and writing wrapAlt
	 * through WRAP_ALT.
	 */
	private static MethodAccess methodType_initMethod = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/MethodType.MethodType_init(Ljava/lang/Class;[Ljava/lang/Class;)V");
	private static final FieldAccess<Object> WRAP_ALT = new FieldAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/MethodType.wrapAlt");

	static {
		// Static initializers run in textual order, so the accessors used in this block must stay
		// declared above it; the MethodAccess fields declared further down are still null while it
		// runs.
		stackTraceFieldAccess  = new FieldAccess("java/lang/Throwable.stackTrace");
		stackTraceFieldAccess.assertSupported();

		// Self-test: builds a SerializedLambda for Runnable.run with this class as capturing class
		// and reads capturingClass back; a different class or any throwable is reported to
		// CLASSLOADING.
		if (JREInfo.getHostInfo().isJava8Plus()) {
			try {
				Serializable testLambda = serializedLambda.newInstance(
						LunicoreHelperBackend.class, "java/lang/Runnable", "run",
						"()V", refInvokeInterface.getInt(null),
						"java/lang/Runnable", "run", "()V", "()V",
						new Object[0]);
				Class res = getCapturingClass.getObject(testLambda);
				if (res != LunicoreHelperBackend.class) {
					BuiltInSelfTest.CLASSLOADING.fail("Wrong value for capturing class");
				}
			} catch (Throwable failed) {
				BuiltInSelfTest.CLASSLOADING.fail(failed);
			}
		}
		// On IBM hosts the MethodType fields are set directly by reflection
		Field fReturnType = null;
		Field fArguments = null;
		// Each field is tried under two names, returnType then rtype and arguments then ptypes;
		// only NoSuchFieldException leads to the second name, and any other failure is reported
		// and leaves that field null.
		if (JREInfo.getHostInfo().isIBM()) {
			try {
				fReturnType = MethodType.class.getDeclaredField("returnType");
				fReturnType.setAccessible(true);
			} catch (NoSuchFieldException nsfe) {
				try {
					fReturnType = MethodType.class.getDeclaredField("rtype");
					fReturnType.setAccessible(true);
				} catch (Throwable failed) {
					BuiltInSelfTest.CLASSLOADING.fail(failed, "IBM JVM class error");
				}
			} catch (Throwable failed) {
				BuiltInSelfTest.CLASSLOADING.fail(failed, "IBM JVM class error");
			}
			try {
				fArguments = MethodType.class.getDeclaredField("arguments");
				fArguments.setAccessible(true);
			} catch (NoSuchFieldException nsfe) {
				try {
					fArguments = MethodType.class.getDeclaredField("ptypes");
					fArguments.setAccessible(true);
				} catch (Throwable failed) {
					BuiltInSelfTest.CLASSLOADING.fail(failed, "IBM JVM class error");
				}
			} catch (Throwable failed) {
				BuiltInSelfTest.CLASSLOADING.fail(failed, "IBM JVM class error");
			}
		}
		// Assigned after both branches so each final field is set exactly once.
		METHOD_TYPE_RETURN_TYPE_FIELD = fReturnType;
		METHOD_TYPE_ARGUMENTS_FIELD = fArguments;
	}

	/**
	 * Appends without a duplicate check; registration order becomes the search order of every trap
	 * lookup.
	 */
	public static void addGuestLunicoreHelperClass(Class guestlunicoreHelperClass) {
		LUNICORE_HELPER_GUEST_CLASSES.add(guestlunicoreHelperClass);
	}

	/**
	 * For each declared method of the helper class carrying InvokeHookFor, the hooked kernel
	 * method is hidden from guest reflection when at least one listed JRE is compatible with the
	 * guest and none is compatible with the host. The target string is split at the first dot and
	 * the first parenthesis, so "java/lang/String.chars()Ljava/util/stream/IntStream;" yields
	 * class java.lang.String, method chars and no parameters.
	 */
	public static void hideUnsupportedLunicoreHooks(ReflectBackend reflectBackend, Class lunicoreHelperClass) {
		final Method[] hooks = lunicoreHelperClass.getDeclaredMethods();
		for (Method hook : hooks) {
			Annotation[] annotations = hook.getDeclaredAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation instanceof InvokeHookFor) {
					InvokeHookFor invokeHookFor = (InvokeHookFor) annotation;
					// Consider only hooks compatible with guest JRE
					boolean guestCompat = false;
					// guestCompat becomes true on the first listed JRE compatible with the guest.
					for (JREInfo jreInfo : invokeHookFor.jre()) {
						if (jreInfo.isCompatible(BootInfo.getJRE())) {
							guestCompat = true;
							break;
						}
					}
					// hostCompat stays true only if no listed JRE is compatible with the host; a
					// single host-side match disables hiding for this hook.
					boolean hostCompat = true;
					for (JREInfo jreInfo : invokeHookFor.jre()) {
						if (jreInfo.isCompatible(JREInfo.getHostInfo())) {
							hostCompat = false;
							break;
						}
					}
					if (guestCompat && hostCompat) {
						try {
							String method = invokeHookFor.method();
							int deliminter = method.indexOf('.');
							String className = method.substring(0, deliminter).replace('/', '.');
							int paramStart = method.indexOf('(');
							String methodName = method.substring(deliminter + 1, paramStart);
							String[] params = splitDescriptor(method.substring(paramStart, method.length()));

							// Excluded kernel classes and pairs that isMethodRelevant rejects for
							// this host are skipped without a lookup.
							if (KernelClassVerifier.isExcludedKernelClass(className)
									|| !isMethodRelevant(className, methodName)) {
								continue;
							}

							// getKernelClassMethod turns an unloadable parameter type into
							// NoSuchMethodException, so such hooks land in the silent catch below
							// together with methods the host does not declare.
							Method theHiddenMethod = (Method) getKernelClassMethod(className, methodName, params);
							if (theHiddenMethod != null) {
								reflectBackend.addGuestHiddenMethod(theHiddenMethod);
							}
						} catch (NoSuchMethodException nsme) {
							//Hook is host specific
						} catch (Exception failed) {
							BuiltInSelfTest.CLASSLOADING.fail(failed);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for the class and method pairs named below on hosts where the matching version
	 * check holds, so hideUnsupportedLunicoreHooks skips them instead of looking them up; every
	 * other pair counts as relevant.
	 */
	private static boolean isMethodRelevant(String className, String methodName){
		if (JREInfo.getHostInfo().isJava8Minus() && ("java.lang.AbstractStringBuilder".equals(className) || "java.lang.StringBuilder".equals(className)
				|| "java.lang.StringBuffer".equals(className) || "java.lang.String".equals(className))
				&& ("chars".equals(methodName) || "codePoints".equals(methodName))) {
			return false;
		}
		// Because && binds tighter than ||, this reads as: host isJava11Minus and one of
		// Class.componentType or arrayType, resolveConstantDesc or arrayType on Integer, Long,
		// Float, Double or String, MethodType.insertParameterTypes or changeParameterType, or
		// Constable.describeConstable.
		if (JREInfo.getHostInfo().isJava11Minus() && ("java.lang.Class".equals(className) && ("componentType".equals(methodName) || "arrayType".equals(methodName))
				|| ("java.lang.Integer".equals(className) || "java.lang.Long".equals(className) || "java.lang.Float".equals(className) || "java.lang.Double".equals(className)
				|| "java.lang.String".equals(className))	&& ("resolveConstantDesc".equals(methodName) || "arrayType".equals(methodName))
				|| "java.lang.invoke.MethodType".equals(className)
				&& ("insertParameterTypes".equals(methodName) || "changeParameterType".equals(methodName))
				|| "java.lang.constant.Constable".equals(className) && "describeConstable".equals(methodName) )) {
			return false;
		}
		// Here any method of TypeDescriptor$OfField or TypeDescriptor$OfMethod is rejected,
		// whatever its name.
		if (JREInfo.getHostInfo().isJava13Minus() && ("java.lang.Class".equals(className) && "getRecordComponents".equals(methodName)
				|| "java.lang.invoke.TypeDescriptor$OfField".equals(className)
				|| "java.lang.invoke.TypeDescriptor$OfMethod".equals(className))) {
			return false;
		}
		return true;
	}

	/**
	 * Splits the parameter part of a method descriptor into one descriptor per parameter, starting
	 * after the opening parenthesis at index 0 and stopping at the closing one. For
	 * "(I[Ljava/lang/String;J)V" it returns I, [Ljava/lang/String; and J; for "()V" it returns an
	 * empty array.
	 */
	private static String[] splitDescriptor(String desc) {
		ArrayList<String> params = new ArrayList<>();
		char nextChar;
		int length = desc.length();
		parse:
		for (int i = 1; i < length; i++) {
			nextChar = desc.charAt(i);
			switch (nextChar) {
				case ')':
					return params.toArray(new String[0]);
				case 'B':
					params.add("B");
					break;
				case 'C':
					params.add("C");
					break;
				case 'D':
					params.add("D");
					break;
				case 'F':
					params.add("F");
					break;
				case 'I':
					params.add("I");
					break;
				case 'J':
					params.add("J");
					break;
				case 'L':
					// i is left on the semicolon so the loop increment moves on to the next
					// parameter.
					int from = i;
					i = desc.indexOf(';', i);
					params.add(desc.substring(from, i + 1));
					break;
				case 'S':
					params.add("S");
					break;
				case 'Z':
					params.add("Z");
					break;
				case '[':
					int start = i;
					// Consumes every leading bracket, so "[[I" ends with i on the I, while
					// "[[Ljava/lang/Object;" has i moved on to the semicolon.
					do {
						nextChar = desc.charAt(++i);
					}
					while (nextChar == '[');
					if (nextChar == 'L') {
						i = desc.indexOf(';', i);
					}
					params.add(desc.substring(start, i + 1));
					break;
				default:
					break parse;
			}
		}
		// Reached on any character that starts no parameter descriptor, such as V, or when the
		// string ends before a closing parenthesis.
		BuiltInSelfTest.CLASSLOADING.fail("Invalid descriptor '" + desc + "'");
		throw new InternalError("Kernel class error");
	}

	/**
	 * Finds the guest trap for a host field. Its name is the declaring class with dots turned into
	 * underscores, an underscore and the field name, and it takes FieldBackend.Trap, the declaring
	 * class and Object; if getName yields java.lang.Throwable for field stackTrace, the name is
	 * java_lang_Throwable_stackTrace. The first exact match in registration order wins; otherwise
	 * the last NoSuchMethodException goes to failWithThrow, which gets null when no helper class
	 * is registered.
	 */
	public static final Object getTrapMethodForField(Class trapClass, Object realField) {
		if (!(realField instanceof Field)) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid member '" + realField + "'");
		}
		if (trapClass == null || !trapClass.getName().equals(LUNICORE_HELPER)) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + trapClass + "'");
		}
		Field field = (Field) realField;
		String methodName = NSLRManager.getName(field.getDeclaringClass()).replace('.', '_') + "_" + field.getName();
		// Unlike method and constructor traps, the declaring class here stays the host class and
		// is not mapped to a guest type.
		Class[] params = new Class[] {FieldBackend.Trap.class, field.getDeclaringClass(), Object.class};
		NoSuchMethodException failed = null;
		for (Class helperClass : LUNICORE_HELPER_GUEST_CLASSES) {
			try {
				return ReflectionUtils.getDeclaredMethodUnsafe(helperClass, methodName, params);
			} catch (NoSuchMethodException noSuchField) {
				failed = noSuchField;
			}
		}
		throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
	}

	/**
	 * Finds the guest trap for a host method. An instance method gets its declaring class
	 * prepended as the first parameter, so String.charAt(int) maps to a trap taking (String, int),
	 * and only the parameters after that receiver are mapped to guest types. An exact signature is
	 * tried first, then the assignable match below.
	 */
	public static final Object getTrapMethodForMethod(Class trapClass, Object realMethod) {
		if (!(realMethod instanceof Method)) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid member '" + realMethod + "'");
		}
		if (trapClass == null || !trapClass.getName().equals(LUNICORE_HELPER)) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + trapClass + "'");
		}
		Method method = (Method) realMethod;
		String methodName = NSLRManager.getName(method.getDeclaringClass()).replace('.', '_') + "_" + method.getName();
		Class[] trapParams = method.getParameterTypes();
		int index = 0;
		if (!Modifier.isStatic(method.getModifiers())) {
			Class[] newParams = new Class[trapParams.length + 1];
			System.arraycopy(trapParams, 0, newParams, 1, trapParams.length);
			trapParams = newParams;
			trapParams[0] = method.getDeclaringClass();
			// index skips the receiver slot, so the loop that follows leaves the host declaring
			// class in place.
			++index;
		}
		// getGuestTypeForHostTrapParam casts this loader to ClassLoaderBackend for every
		// non-primitive parameter, so the trap class must come from such a loader.
		ClassLoader trapLoader = trapClass.getClassLoader();
		for (; index < trapParams.length; index++) {
			trapParams[index] = getGuestTypeForHostTrapParam(trapParams[index], trapLoader);
		}
		NoSuchMethodException failed = null;
		for (Class helperClass : LUNICORE_HELPER_GUEST_CLASSES) {
			try {
				return ReflectionUtils.getDeclaredMethodUnsafe(helperClass, methodName, trapParams);
			} catch (NoSuchMethodException noSuchMethod) {
				failed = noSuchMethod;
			}
		}
		// Second pass, reached only when no exact signature matched. It returns a helper method
		// with the same name, parameter count and assignable parameter types, searching helper
		// classes in registration order.
		for (Class helperClass : LUNICORE_HELPER_GUEST_CLASSES) {
			Method[] allMethods = ReflectionUtils.getDeclaredMethodsUnsafe(helperClass);
			nextMethod:
			for (Method next : allMethods) {
				if (next.getName().equals(methodName)) {
					Class[] nextParams = next.getParameterTypes();
					if (nextParams.length == trapParams.length) {
						for (int i = 0; i < nextParams.length; i++) {
							if (!nextParams[i].isAssignableFrom(trapParams[i])) {
								continue nextMethod;
							}
						}
						return next;
					}
				}
			}
		}
		// On isJava8Minus hosts the failure is also reported to CLASSLOADING before the
		// RuntimeException; failed is null if no helper class is registered.
		if (JREInfo.getHostInfo().isJava8Minus()) {
			BuiltInSelfTest.CLASSLOADING.fail(failed);
		}
		throw new RuntimeException("No such method: " + failed);
	}

	/**
	 * Constructor traps are named after the class alone, with no member suffix, and take only the
	 * mapped constructor parameters; the result is a Method in a helper class, not a Constructor.
	 */
	public static final Object getTrapMethodForConstructor(Class trapClass, Object realConstructor) {
		if (!(realConstructor instanceof Constructor)) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid member '" + realConstructor + "'");
		}
		if (trapClass == null || !trapClass.getName().equals(LUNICORE_HELPER)) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + trapClass + "'");
		}
		Constructor constructor = (Constructor) realConstructor;
		String methodName = NSLRManager.getName(constructor.getDeclaringClass()).replace('.', '_');
		Class[] trapParams = constructor.getParameterTypes();
		ClassLoader trapLoader = trapClass.getClassLoader();
		for (int index = 0; index < trapParams.length; index++) {
			trapParams[index] = getGuestTypeForHostTrapParam(trapParams[index], trapLoader);
		}
		NoSuchMethodException failed = null;

		for (Class helperClass : LUNICORE_HELPER_GUEST_CLASSES) {
			try {
				return ReflectionUtils.getDeclaredMethodUnsafe(helperClass, methodName, trapParams);
			} catch (NoSuchMethodException noSuchConstructor) {
				failed = noSuchConstructor;
			}
		}
		throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
	}

	//Maps a host parameter type, arrays included, to the matching guest class
	private static Class getGuestTypeForHostTrapParam(Class hostParamType, ClassLoader guestBootstrapLoader) {
		// Strips the array dimensions, loads the element class through the guest loader under the
		// name NSLRManager.getName gives, and rebuilds the array type. For host String[][],
		// dimensions is 2, the guest String is loaded, and Array.newInstance with lengths {0, 0}
		// gives an empty guest String[][] whose class is returned. Primitive element types are
		// kept as they are; if loading fails, the failure is reported and the host element class
		// remains.
		Class paramType = hostParamType;
		int dimensions = 0;
		while (paramType.isArray()) {
			++dimensions;
			paramType = paramType.getComponentType();
		}

		if (!paramType.isPrimitive()) {
			String className = NSLRManager.getName(paramType);
			try {
				paramType = ((ClassLoaderBackend)guestBootstrapLoader).loadGuestClass(className, false);
			} catch (ClassNotFoundException failed) {
				BuiltInSelfTest.CLASSLOADING.fail(failed);
			}
		}

		if (dimensions > 0) {
			// new int[dimensions] holds zero lengths; only the class of the created array is used.
			paramType = Array.newInstance(paramType, new int[dimensions]).getClass();
		}
		return paramType;
	}

	/**
	 * Turns descriptor parts from splitDescriptor into host classes, resolving reference types
	 * through the bootstrap loader without initializing them. "[[Ljava/lang/String;" gives
	 * dimensions 2, strips [[L and ; to java.lang.String and returns String[][], and "[J" gives
	 * long[]. A null array yields no parameters, and ClassNotFoundException reaches the caller.
	 */
	private static Class[] lookupHostParamTypes(String className, String memberName, String[] paramTypeNames) throws ClassNotFoundException {
		Class[] paramTypes = null;
		if (paramTypeNames != null) {
			paramTypes = new Class[paramTypeNames.length];
			for (int i = 0; i < paramTypeNames.length; ++i) {
				String typeName = paramTypeNames[i];
				int dimensions = 0;
				while (typeName.charAt(dimensions) == '[') {
					++dimensions;
				}
				Class hostType = null;
				// A single character after the array prefix denotes a primitive type.
				if (typeName.length() == dimensions + 1) {
					switch (typeName.charAt(dimensions)) {
						case 'B':
							hostType = byte.class;
							break;
						case 'C':
							hostType = char.class;
							break;
						case 'D':
							hostType = double.class;
							break;
						case 'F':
							hostType = float.class;
							break;
						case 'I':
							hostType = int.class;
							break;
						case 'J':
							hostType = long.class;
							break;
						case 'S':
							hostType = short.class;
							break;
						case 'Z':
							hostType = boolean.class;
							break;
						default:
							BuiltInSelfTest.CLASSLOADING.fail("Unknown type '" + typeName.charAt(dimensions) + "'");
					}
				} else {
					typeName = typeName.substring(dimensions + 1, typeName.length() - 1).replace('/', '.');
					// A null loader means the bootstrap loader, so only classes it defines resolve
					// here.
					hostType = Class.forName(typeName, false, null);
				}

				if (dimensions > 0) {
					hostType = Array.newInstance(hostType, new int[dimensions]).getClass();
				}
				paramTypes[i] = hostType;
			}
		}
		else {
			paramTypes = new Class[0];
		}
		return paramTypes;
	}

	/**
	 * Unknown names throw the result of failWithThrow instead of returning null.
	 */
	private static Class getKernelClass(String className) {
		Class clazz = KernelClassVerifier.getKernelClass(className);
		if (clazz == null) {
			throw BuiltInSelfTest.CLASSLOADING.failWithThrow("Invalid class '" + className + "'");
		}
		return clazz;
	}

	/**
	 * Collects, from every kernel class that is assignable to the root class and not hidden, the
	 * declared method with this name and parameter list, in the verifier's iteration order.
	 * Classes lacking it are skipped; if a parameter type cannot be loaded, the result is an empty
	 * array rather than an error.
	 */
	public static Object[] getAllKernelClassMethods(String rootClassName, String name, String[] paramTypeNames) {
		Class rootClass = getKernelClass(rootClassName);
		Class[] params;
		try {
			params = lookupHostParamTypes(rootClassName, name, paramTypeNames);
		} catch (ClassNotFoundException scnfe) {
			return new Object[0];
		}
		ArrayList<Method> allMethods = new ArrayList<>();
		Iterator<Class> kernelClasses = KernelClassVerifier.getKernelClassIterator();
		while (kernelClasses.hasNext()) {
			Class clazz = kernelClasses.next();
			if (!isHiddenLunicoreClass(clazz) && rootClass.isAssignableFrom(clazz)) {
				try {
					Method method = ReflectionUtils.getDeclaredMethodUnsafe(clazz, name, params);
					allMethods.add(method);
				} catch (NoSuchMethodException nsme) {
				}
			}
		}
		return allMethods.toArray();
	}

	/**
	 * A parameter type that cannot be loaded is rethrown as NoSuchMethodException with the
	 * original as cause, so callers handle both cases in one catch.
	 */
	public static Object getKernelClassMethod(String className, String name, String[] paramTypeNames) throws NoSuchMethodException {
		try {
			Class clazz = getKernelClass(className);
			Class[] params = lookupHostParamTypes(className, name, paramTypeNames);
			return ReflectionUtils.getDeclaredMethodUnsafe(clazz, name, params);
		} catch(ClassNotFoundException scnfe) {
			NoSuchMethodException nsme = new NoSuchMethodException();
			nsme.initCause(scnfe);
			throw nsme;
		}
	}

	/**
	 * Same wrapping as getKernelClassMethod, but resolves a declared constructor.
	 */
	public static Object getKernelClassConstructor(String className, String[] hostParams) throws NoSuchMethodException {
		try {
			Class clazz = getKernelClass(className);
			//Constructors are looked up under the member name <init>
			Class[] params = lookupHostParamTypes(className, "<init>", hostParams);
			return ReflectionUtils.getDeclaredConstructorUnsafe(clazz, params);
		} catch(ClassNotFoundException scnfe) {
			NoSuchMethodException nsme = new NoSuchMethodException();
			nsme.initCause(scnfe);
			throw nsme;
		}
	}

	/**
	 * Unlike the method lookups, NoSuchFieldException from the field lookup reaches the caller.
	 */
	public static Object getKernelClassField(String className, String name) throws NoSuchFieldException {
		Class clazz = getKernelClass(className);
		return ReflectionUtils.getDeclaredFieldUnsafe(clazz, name);
	}

	/**
	 * Field counterpart of getAllKernelClassMethods; with no parameter types to load, an empty
	 * result only means no matching field was found.
	 */
	public static final Object[] getAllKernelClassFields(String rootClassName, String name) {
		Class rootClass = getKernelClass(rootClassName);
		ArrayList<Field> allFields = new ArrayList<>();
		Iterator<Class> kernelClasses = KernelClassVerifier.getKernelClassIterator();
		while (kernelClasses.hasNext()) {
			Class clazz = kernelClasses.next();
			if (!isHiddenLunicoreClass(clazz) && rootClass.isAssignableFrom(clazz)) {
				try {
					Field field = ReflectionUtils.getDeclaredFieldUnsafe(clazz, name);
					allFields.add(field);
				} catch (NoSuchFieldException nsfe) {
				}
			}
		}
		return allFields.toArray();
	}

	/**
	 * Hidden classes are skipped by both getAll scans.
	 */
	public static boolean isHiddenLunicoreClass(Class clazz) {
		return KernelClassVerifier.isExcludedKernelClass(clazz);
	}

	public static boolean isLunicoreClass(Class clazz) {
		return KernelClassVerifier.isKernelClass(clazz);
	}

	/**
	 * Membership set keyed by identity, so a class matches only the exact Class object registered,
	 * never a same-named class from another loader.
	 */
	public static final class FastClassList {
		private final IdentityHashMap matchList = new IdentityHashMap();

		/**
		 * Duplicates within or across the arrays collapse to one entry.
		 */
		public FastClassList(Class[]... matchLists) {
			for (Class[] nextList : matchLists) {
				for (Class c : nextList) {
					matchList.put(c, c);
				}
			}
		}

		/**
		 * Names are resolved through the bootstrap loader without initialization; the first name
		 * that fails ends the loop, so the names after it are never added.
		 */
		public FastClassList(String[] matchLists) {
			try {
				for (String nextList : matchLists) {
					Class c = Class.forName(nextList, false, null);
					matchList.put(c, c);
				}
			} catch (ClassNotFoundException cnfe) {
				BuiltInSelfTest.CLASSLOADING.fail(cnfe);
			}
		}

		public boolean matches(Class c) {
			return matchList.containsKey(c);
		}
	}

	/**
	 * Restores a deserialized StringBuilder: count is set first, then the contents. Hosts with
	 * char-coded builders store the array as is; others convert it to UTF-16 bytes and set coder 1
	 * to match that encoding.
	 */
	public static void java_lang_StringBuilder_readObject(StringBuilder builder, int count, char[] value) {
		PrivilegedAccessor.setCount(builder, count);
		if (StringUtils.CHAR_CODED_STRING_BUILDER) {
			StringUtils.setCharValue(builder, value);
		} else {
			byte[] byteValue = StringUtils.charsToUtf16Bytes(value);
			StringUtils.setByteValue(builder, byteValue);
			StringUtils.setCoder(builder, (byte)1);
		}
	}

	/**
	 * Same as the builder version but with value before count, both in the parameter list and in
	 * the order of the stores.
	 */
	public static void java_lang_StringBuffer_readObject(StringBuffer buffer, char[] value, int count) {
		if (StringUtils.CHAR_CODED_STRING_BUFFER) {
			StringUtils.setCharValue(buffer, value);
		} else {
			byte[] byteValue = StringUtils.charsToUtf16Bytes(value);
			StringUtils.setByteValue(buffer, byteValue);
			StringUtils.setCoder(buffer, (byte)1);
		}
		PrivilegedAccessor.setCount(buffer, count);
	}

	public static int getCount(StringBuilder builder) {
		return PrivilegedAccessor.getCount(builder);
	}

	/**
	 * Returns the contents as chars through StringUtils, whatever the builder's internal encoding.
	 */
	public static char[] getValue(StringBuilder builder) {
		return StringUtils.toCharValue(builder);
	}

	public static int getCount(StringBuffer buffer) {
		return PrivilegedAccessor.getCount(buffer);
	}

	public static char[] getValue(StringBuffer buffer) {
		return StringUtils.toCharValue(buffer);
	}

	/**
	 * Shared empty trace installed when a deserialized trace is empty or null.
	 */
	private static final StackTraceElement[] UNDEFINED_STACK_TRACE = new StackTraceElement[0];
	/**
	 * A one-element trace holding this marker is written in place of a null stack trace and is
	 * turned back into null when read, where it is recognized with equals.
	 */
	public static final StackTraceElement DISABLED_STACK_MARKER = new StackTraceElement("", "", null, Integer.MIN_VALUE);

	//java.lang.Throwable
	public static void java_lang_Throwable_readObject(Throwable throwable) throws IOException {
		//Fix up suppressedExceptions list
		List<Throwable> suppressedExceptions = PrivilegedAccessor.getSuppressedExceptions(throwable);
		// The list is copied before it is checked: a null element throws NullPointerException and
		// the throwable itself throws IllegalArgumentException, and only a list that passes both
		// checks replaces the field. A null list is left as it is.
		if (suppressedExceptions != null) {
			List<Throwable> suppressed =  new ArrayList<>(suppressedExceptions);
			for (Throwable t : suppressed) {
				if (t == null) {
					throw new NullPointerException();
				}
				if (t == throwable) {
					throw new IllegalArgumentException();  //self-reference
				}
			}
			PrivilegedAccessor.setSuppressedExceptions(throwable, suppressed);
		}
		//Fix up stackTrace; a single DISABLED_STACK_MARKER means the trace was disabled
		StackTraceElement[] trace = throwable.getStackTrace();
		if (trace != null) {
			// An empty trace becomes the shared empty array, the lone marker becomes a null field
			// written directly, and any other trace must contain no null element.
			if ((trace.length == 0)) {
				throwable.setStackTrace(UNDEFINED_STACK_TRACE);
			} else if ((trace.length == 1) && (DISABLED_STACK_MARKER.equals(trace[0]))) {
				stackTraceFieldAccess.setObject(throwable, null);
			} else {
				for (StackTraceElement ste: trace) {
					if (ste == null) {
						throw new NullPointerException();
					}
				}
			}
		} else {
			throwable.setStackTrace(UNDEFINED_STACK_TRACE);
		}
	}

	/**
	 * Must be paired with java_lang_Throwable_writeObject_after, passing back the returned flag: a
	 * null trace is swapped for the one-marker array before writing, and true tells the after hook
	 * to restore null.
	 */
	public static boolean java_lang_Throwable_writeObject_before(Throwable throwable) throws IOException {
		boolean setBack = false;
		if (throwable.getStackTrace() == null) {
			throwable.setStackTrace(new StackTraceElement[] {DISABLED_STACK_MARKER});
			setBack = true;
		}
		return setBack;
	}

	public static void java_lang_Throwable_writeObject_after(Throwable throwable, boolean setBack) throws IOException {
		if (setBack) {
			// Written through the field accessor, because setStackTrace rejects null.
			stackTraceFieldAccess.setObject(throwable, null);
		}
	}

	/**
	 * A null internal list gives null rather than an empty array.
	 */
	public static Throwable[] getSuppressedExceptionsAsArray(Throwable target) {
		List<Throwable> list = PrivilegedAccessor.getSuppressedExceptions(target);
		if (list == null) {
			return null;
		} else {
			return list.toArray(new Throwable[0]);
		}
	}

	public static void setSuppressedExceptionsAsArray(Throwable target, Throwable[] suppressed) {
		List<Throwable> list =  null;
		if (suppressed != null) {
			// The array is copied into a growable list, so later suppressed exceptions can be
			// added to it.
			list = new ArrayList<>(Arrays.asList(suppressed));
		}
		// A null array stores a null list.
		PrivilegedAccessor.setSuppressedExceptions(target, list);
	}

	//java.lang.invoke.MethodType
	public static void java_lang_invoke_MethodType_readObject(MethodType methodType, Class returnType, Class[] params) throws IOException,ClassNotFoundException {
		// The clone keeps the stored parameter array separate from the one passed in. IBM hosts
		// write the two resolved fields directly and ignore IllegalAccessException. Other hosts
		// validate both types, then call MethodType_init if it is present, or else store in
		// wrapAlt a one-element array holding a MethodType built from the same types.
		params = params.clone();
		if (JREInfo.getHostInfo().isIBM()) {
			try {
				METHOD_TYPE_RETURN_TYPE_FIELD.set(methodType, returnType);
				METHOD_TYPE_ARGUMENTS_FIELD.set(methodType, params);
			} catch (IllegalAccessException iae) {
			}
		} else {
			checkRtypeMethod.invoke(null, returnType);
			checkPtypesMethod.invokeInt(null, new Object[]{params});
			if (methodType_initMethod.isSupported()) {
				methodType_initMethod.invoke(methodType, returnType, params);
			} else {
				WRAP_ALT.setObject(methodType, new MethodType[]{MethodType.methodType(returnType, params)});
			}
		}
	}

	//SerializedLambda.readResolve implementation
	public static Object SerializedLambda_readResolve(Serializable lambda) throws ReflectiveOperationException {
		// Rebuilds the lambda from its own accessors: captured arguments are copied by index,
		// class names and descriptors pass through NSLRManager decodeName and decodeDescriptor,
		// and the capturing class, method names and method kind are kept. readResolve on the fresh
		// instance produces the result.
		serializedLambdaType.cast(lambda);
		Object[] capturedArgs = new Object[getCapturedArgCount.invokeInt(lambda)];
		for (int i = 0; i < capturedArgs.length; i++) {
			capturedArgs[i] = getCapturedArg.invoke(lambda, Integer.valueOf(i));
		}
		Serializable newLambda = serializedLambda.newInstance(
				getCapturingClass.getObject(lambda),
				NSLRManager.decodeName(getFunctionalInterfaceClass.invoke(lambda)),
				getFunctionalInterfaceMethodName.invoke(lambda),
				NSLRManager.decodeDescriptor(getFunctionalInterfaceMethodSignature.invoke(lambda)),
				getImplMethodKind.invokeInt(lambda),
				NSLRManager.decodeName(getImplClass.invoke(lambda)),
				getImplMethodName.invoke(lambda),
				NSLRManager.decodeDescriptor(getImplMethodSignature.invoke(lambda)),
				NSLRManager.decodeDescriptor(getInstantiatedMethodType.invoke(lambda)),
				capturedArgs);
		return readResolve.invoke(newLambda, new Object[0]);
	}

	/**
	 * These accessors are declared after the static block, so they are initialized before any
	 * method of this class runs, but they are not available while that block runs.
	 */
	private static MethodAccess readResolve = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.readResolve()Ljava/lang/Object;");

	private static MethodAccess getCapturedArgCount = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getCapturedArgCount()I");

	private static MethodAccess getCapturedArg = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getCapturedArg(I)Ljava/lang/Object;");

	private static MethodAccess <String> getFunctionalInterfaceClass = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getFunctionalInterfaceClass()Ljava/lang/String;");

	private static MethodAccess <String> getFunctionalInterfaceMethodName = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodName()Ljava/lang/String;");

	private static MethodAccess <String> getFunctionalInterfaceMethodSignature = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodSignature()Ljava/lang/String;");

	private static MethodAccess getImplMethodKind = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getImplMethodKind()I");

	private static MethodAccess <String> getImplClass = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getImplClass()Ljava/lang/String;");

	private static MethodAccess <String> getImplMethodName = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getImplMethodName()Ljava/lang/String;");

	private static MethodAccess <String> getImplMethodSignature = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getImplMethodSignature()Ljava/lang/String;");

	private static MethodAccess <String> getInstantiatedMethodType = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"java/lang/invoke/SerializedLambda.getInstantiatedMethodType()Ljava/lang/String;");

	/**
	 * Each of these setters builds its field accessor on its first call and reuses it on later
	 * calls.
	 */
	private static FieldAccess functionalInterfaceClass;

	public static void SerializedLambda_functionalInterfaceClass(Serializable lambda, String value) throws Exception {
		if (functionalInterfaceClass == null) {
			functionalInterfaceClass = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.functionalInterfaceClass");
		}
		functionalInterfaceClass.setObject(lambda, value);
	}

	private static FieldAccess functionalInterfaceMethodSignature;

	public static void SerializedLambda_functionalInterfaceMethodSignature(Serializable lambda, String value) {
		if (functionalInterfaceMethodSignature == null) {
			functionalInterfaceMethodSignature = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.functionalInterfaceMethodSignature");
		}
		functionalInterfaceMethodSignature.setObject(lambda, value);
	}

	private static FieldAccess implClass;

	public static void SerializedLambda_implClass(Serializable lambda, String value) {
		if (implClass == null) {
			implClass = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.implClass");
		}
		implClass.setObject(lambda, value);
	}

	private static FieldAccess implMethodSignature;

	public static void SerializedLambda_implMethodSignature(Serializable lambda, String value) {
		if (implMethodSignature == null) {
			implMethodSignature = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.implMethodSignature");
		}
		implMethodSignature.setObject(lambda, value);
	}

	private static FieldAccess instantiatedMethodType;

	public static void SerializedLambda_instantiatedMethodType(Serializable lambda, String value) {
		if (instantiatedMethodType == null) {
			instantiatedMethodType = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.instantiatedMethodType");
		}
		instantiatedMethodType.setObject(lambda, value);
	}

	/**
	 * Built on first call from the constructor descriptor and reused afterwards; the two String
	 * factories below work the same way.
	 */
	private static ConstructorAccess <String> newStringCharBoolean;

	public static String newStringCharBoolean(char[] value, boolean share) {
		if (newStringCharBoolean == null) {
			newStringCharBoolean = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "java/lang/String.<init>([CZ)V");
		}
		return newStringCharBoolean.newInstance(value, share);
	}

	private static ConstructorAccess <String> newStringIntIntChar;

	public static String newStringIntIntChar(int offset, int count, char[] value) {
		if (newStringIntIntChar == null) {
			newStringIntIntChar = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "java/lang/String.<init>(II[C)V");
		}
		return newStringIntIntChar.newInstance(offset, count, value);
	}

	private static ConstructorAccess <String> newStringCharInt;

	public static String newStringCharInt(char[] buf, int offset) {
		if (newStringCharInt == null) {
			newStringCharInt = new ConstructorAccess(BuiltInSelfTest.REFLECTION, "java/lang/String.<init>([CI)V");
		}
		return newStringCharInt.newInstance(buf, offset);
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static int getCount(StringBuilder builder) {
			return builder.count;
		}

		static int getCount(StringBuffer buffer) {
			return buffer.count;
		}

		static void setCount(StringBuilder builder, int value) {
			builder.count = value;
		}

		static void setCount(StringBuffer buffer, int value) {
			buffer.count = value;
		}

		private static List<Throwable> getSuppressedExceptions(Throwable throwable) {
			return throwable.suppressedExceptions;
		}

		private static void setSuppressedExceptions(Throwable throwable, List<Throwable> suppressed) {
			throwable.suppressedExceptions = suppressed;
		}
	}

	/**
	 * Declared last but used only from methods, so it already exists before any registration; the
	 * initial capacity of 5 is not a limit.
	 */
	private static final ArrayList<Class> LUNICORE_HELPER_GUEST_CLASSES = new ArrayList<Class>(5);
}
