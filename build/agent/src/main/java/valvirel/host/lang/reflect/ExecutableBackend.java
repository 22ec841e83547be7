/*
 * Shared base for executable backends. It holds either a host executable or, through
 * MemberBackend, a fake member. Parameter count and Parameter objects come from the fake member's
 * types when one is present; otherwise they come from java.lang.reflect.Executable methods reached
 * through lazily created MethodAccess handles.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public abstract class ExecutableBackend extends MemberBackend {
	private static ObjectAccess executableAccess = new ObjectAccess<>(
			BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable");
	private final AccessibleObject hostExecutable;

	ExecutableBackend(ReflectBackend backend, AccessibleObject executable) {
		super(backend, executable);
		// Passes the argument through the Executable ObjectAccess cast before storing it, so the
		// type is tied to Executable at construction rather than at first use.
		ExecutableBackend.executableAccess.cast(executable);
		hostExecutable = executable;
	}

	ExecutableBackend(FakeMemberInfo fakeMember) {
		super(fakeMember);
		hostExecutable = null;
	}

	public abstract byte[] getTypeAnnotationBytes();

	public AccessibleObject getExecutable() {
		return hostExecutable;
	}

	@Override
	public abstract Class getDeclaringClass();

	public abstract int getModifiers();

	public abstract Class[] getParameterTypes();

	public abstract Class[] getExceptionTypes();

	private static MethodAccess getParameterCount;

	public int getParameterCount() {
		if (fakeMember != null) {
			// Fake members count their class-file parameter types, so no host call is made.
			return fakeMember.parameterTypes.length;
		}
		if (getParameterCount == null) {
			getParameterCount = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
					"java/lang/reflect/Executable.getParameterCount()I");
		}
		return getParameterCount.invokeInt(hostExecutable);
	}

	private static MethodAccess<java.lang.reflect.AnnotatedElement[]> getParameters;

	public ParameterBackend[] getParameters() {
		if (fakeMember != null) {
			return fakeMember.getFakeParameters();
		}
		if (getParameters == null) {
			getParameters = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
					"java/lang/reflect/Executable.getParameters()[Ljava/lang/reflect/Parameter;");
		}
		java.lang.reflect.AnnotatedElement[] params = getParameters
				.invoke(hostExecutable);
		// A null host result is passed on as null, not converted to an empty array.
		if (params == null) {
			return null;
		}
		ParameterBackend[] backends = new ParameterBackend[params.length];
		for (int i = 0; i < params.length; i++) {
			// Wraps each host Parameter in its own ParameterBackend, keeping the host's order.
			backends[i] = new ParameterBackend(params[i]);
		}
		return backends;
	}

	public abstract boolean isVarArgs();

	public abstract boolean isSynthetic();

}
