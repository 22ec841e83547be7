/*
 * Wraps a host Constructor, or a FakeMemberInfo, as the constructor view used by the reflection
 * layer. A constructor can also be trapped. When a trap Method is given, its parameter types
 * (minus one leading extra parameter) become the reported signature, and newInstance calls the
 * trap method instead of the constructor. Metadata getters forward to the host constructor;
 * otherwise they use the fake member's declaring class and modifiers, or neutral defaults.
 * newConstructor builds new host constructors from raw class-file data through the host's
 * LangReflectAccess, reached reflectively.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.config.TraceReflection;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.utils.AttributeUtils;

@Inaccessible
public final class ConstructorBackend extends ExecutableBackend {

	/**
	 * Null for fake members; hashCode, checkEqual and each getter branch on it.
	 */
	private Constructor constructor;
	/**
	 * Cached result for getUnclonedParameterTypes. It is set eagerly for trapped constructors and
	 * lazily otherwise.
	 */
	private Class[] parameterTypes;
	private boolean trapped;
	private Method trapMethod;

	public ConstructorBackend(ReflectBackend backend, Constructor con, Method trapMethod) {
		super(backend, con);
		// init must run before initTrapMethod, because initTrapMethod reads the constructor's
		// parameter types.
		init(con);
		if (trapMethod != null) {
			initTrapMethod(trapMethod);
		}
	}

	ConstructorBackend(ReflectBackend backend, Object con) {
		this(backend, (Constructor) con, null);
	}

	public ConstructorBackend(FakeMemberInfo fake) {
		super(fake);
	}

	/**
	 * When the trap method has more parameters than the constructor, it must have exactly one
	 * more, and that first trap parameter is dropped. For example, constructor (int, String) with
	 * trap (X, int, String) gives parameterTypes {int, String}. A trap with two or more extra
	 * parameters fails the assertion. Equal-length traps are used as they are.
	 */
	private final void initTrapMethod(Method trapMethod) {
		this.trapped = true;
		this.trapMethod = trapMethod;
		Class[] origParams = constructor.getParameterTypes();
		Class[] trapParams = trapMethod.getParameterTypes();
		if (origParams.length < trapParams.length) {
			if (origParams.length + 1 != trapParams.length) {
				VMLog.__assert(false, "shouldn't happen");
				throw new AssertionError();
			}
			// Rejects a non-static trap paired with a constructor whose modifiers include static.
			if (!Modifier.isStatic(trapMethod.getModifiers())
					&& Modifier.isStatic(constructor.getModifiers())) {
				VMLog.__assert(false, "shouldn't happen");
				throw new AssertionError();
			}
			Class[] newTrapParams = new Class[trapParams.length - 1];
			System.arraycopy(trapParams, 1, newTrapParams, 0,
					newTrapParams.length);
			trapParams = newTrapParams;
		}
		this.parameterTypes = trapParams;
	}

	private void init(Constructor con) {
		constructor = con;
	}

	@Override
	public int hashCode() {
		if (constructor != null) {
			return constructor.hashCode();
		}
		// Fake members hash by declaring class name and member name only, so fake overloads of the
		// same name share a hash.
		return fakeMember.hashCode();
	}

	/**
	 * Returns false if either side is null. With a host constructor, equality is
	 * Constructor.equals, which is false when two has none. Otherwise it uses
	 * FakeMemberInfo.equals, which is identity, so two fake backends match only when they share
	 * one FakeMemberInfo instance.
	 */
	public static boolean checkEqual(ConstructorBackend one,
			ConstructorBackend two) {
		if (one == null || two == null) {
			return false;
		}
		if (one.constructor != null) {
			return one.constructor.equals(two.constructor);
		}
		return one.fakeMember.equals(two.fakeMember);
	}

	public String getGenericSignature() {
		if (constructor != null) {
			return AttributeUtils.getGenericSignature(constructor);
		}
		return null;
	}

	@Override
	public byte[] getTypeAnnotationBytes() {
		if (constructor != null) {
			return AttributeUtils.getTypeAnnotationBytes(constructor);
		}
		return null;
	}

	@Override
	public boolean isVarArgs() {
		if (constructor != null) {
			return constructor.isVarArgs();
		}
		return false;
	}

	@Override
	public boolean isSynthetic() {
		if (constructor != null) {
			return constructor.isSynthetic();
		}
		return false;
	}

	@Override
	public Class getDeclaringClass() {
		if (constructor != null) {
			return constructor.getDeclaringClass();
		}
		return fakeMember.declaringClass;
	}

	@Override
	public Class[] getExceptionTypes() {
		if (constructor != null) {
			return constructor.getExceptionTypes();
		}
		return new Class[0];
	}

	@Override
	public int getModifiers() {
		if (constructor != null) {
			return constructor.getModifiers();
		}
		return fakeMember.modifiers;
	}

	/** Returns the cached parameter types without copying them */
	public final Class[] getUnclonedParameterTypes() {
		// Trapped constructors hit this cache first, so they report the trap's adjusted parameter
		// types rather than the constructor's. Fake members return their own array without caching
		// it.
		Class[] paramTypes = parameterTypes;
		if (paramTypes != null) {
			return paramTypes;
		}
		if (fakeMember != null) {
			return fakeMember.parameterTypes;
		}
		paramTypes = constructor.getParameterTypes();
		parameterTypes = paramTypes;
		return paramTypes;
	}

	@Override
	public Class[] getParameterTypes() {
		Class[] paramTypes = getUnclonedParameterTypes();
		// Copying keeps callers from changing the cached array that getUnclonedParameterTypes
		// hands out.
		return Arrays.copyOf(paramTypes, paramTypes.length);
	}

	public final Object newInstance(Object[] args)
			throws IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		// Fake and trapped backends never reach the host constructor directly.
		if (fakeMember != null || trapped) {
			return newInstanceFakeOrTrapped(args);
		}
		TraceReflection.traceAccess(constructor);
		return ConstructorBackend.newInstanceWithExceptionDecoding(constructor,
				args);
	}

	private Object newInstanceFakeOrTrapped(Object[] args)
			throws IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		if (fakeMember != null) {
			// Fake construction succeeds only for the String constructor shapes that
			// FakeMemberInfo.fakeNewInstance recognises; any other fake fails there.
			return fakeMember.fakeNewInstance(args);
		}
		TraceReflection.traceAccess(constructor);
		Method targetMethod;
		if ((targetMethod = trapMethod) != null) {
			// The null receiver means the trap method is called with no instance, using the
			// caller's arguments unchanged.
			return MethodBackend.invokeWithExceptionDecoding(targetMethod,
					null, args);
		}
		// Reached only for a backend flagged as trapped that has no trap method.
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Unexpected error");
	}

	private static Object newInstanceWithExceptionDecoding(Constructor hostCon,
			Object[] args) throws InstantiationException,
			IllegalAccessException, InvocationTargetException {
		try {
			ensureHostMemberAccessible(hostCon);
			return hostCon.newInstance(args);
		} catch (InvocationTargetException wrapper) {
			// The target's exception is unwrapped through CatchBackend rather than handed back
			// inside its wrapper. Other checked exceptions from newInstance propagate unchanged.
			throw CatchBackend.decodeInvocationTargetException(wrapper,
					ConstructorBackend.class);
		}
	}

	/**
	 * Returns the mask of modifier bits that java.lang.reflect.Modifier allows on a constructor.
	 */
	public static int constructorModifiers() {
		return Modifier.constructorModifiers();
	}

	/************************ reflecting on Constructors **************************/

	private static final String LANG_REFLECT_ACCESS_CLASS_STRING = JREInfo
			.getHostInfo().isJava8Minus() ? "sun/reflect/LangReflectAccess"
					: "jdk/internal/reflect/LangReflectAccess";
	/**
	 * The descriptor is resolved against the LangReflectAccess class chosen above by host version,
	 * since that class lives under sun/reflect up to Java 8 and under jdk/internal/reflect
	 * afterwards.
	 */
	private static final MethodAccess<Constructor> NEW_CONSTRUCTOR = new MethodAccess<>(
			BuiltInSelfTest.REFLECTION, LANG_REFLECT_ACCESS_CLASS_STRING
					+ ".newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B)Ljava/lang/reflect/Constructor;");

	public static final ConstructorBackend newConstructor(
			ContainerReference containerReference, Class declaringClass,
			Class[] parameterTypes, Class[] checkedExceptions, int modifiers,
			int slot, String signature, byte[] annotations,
			byte[] paramAnnotations) throws NoSuchMethodException {
		// Passes the slot, generic signature and annotation bytes straight to the host factory.
		// The result is then wrapped through the Object-typed constructor, so the new backend is
		// never trapped.
		Constructor newConstructor = NEW_CONSTRUCTOR.invoke(
				ReflectBackend.getLangReflectAccess(), declaringClass,
				parameterTypes, checkedExceptions, modifiers, slot, signature,
				annotations, paramAnnotations);
		return new ConstructorBackend(ReflectBackend.getInstance(),
				newConstructor);
	}

	public Constructor getConstructor() {
		return constructor;
	}

	public void setConstructor(Constructor constructor) {
		this.constructor = constructor;
	}

	public boolean isTrapped() {
		return trapped;
	}

	@Override
	public Method getTrapMethod() {
		return trapMethod;
	}

	@Override
	public String toString() {
		return super.toString(constructor, trapMethod);
	}
}
