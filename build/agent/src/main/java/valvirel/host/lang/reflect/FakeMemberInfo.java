package valvirel.host.lang.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;

public final class FakeMemberInfo {

	public final Class declaringClass;
	public final int modifiers;
	public final String name;
	public final Class[] parameterTypes;
	public final Class returnType;

	public FakeMemberInfo(Class clazz, ClassFileInfo classInfo,
			MemberInfo memberInfo) throws Exception {
		declaringClass = clazz;
		name = memberInfo.getName();
		String desc = memberInfo.getDescriptor();
		int mods = classInfo.getMethodModifiers(memberInfo);
		if (desc.startsWith("(")) {
			if (name.equals("<init>")) {
				this.modifiers = (mods & Modifier.constructorModifiers());
			} else {
				this.modifiers = (mods & Modifier.methodModifiers());
			}
			final Type[] types = Type.getArgumentTypes(desc);
			this.parameterTypes = new Class[types.length];
			for (int i = 0; i < types.length; i++) {
				this.parameterTypes[i] = FakeMemberInfo.toVBCLClass(types[i]);
			}
			this.returnType = FakeMemberInfo
					.toVBCLClass(Type.getReturnType(desc));
		} else {
			// field
			this.modifiers = (mods & Modifier.fieldModifiers());
			parameterTypes = null;
			returnType = null;
		}
	}

	private static Class toVBCLClass(Type type) throws Exception {
		switch (type.getSort()) {
		case Type.VOID:
			return void.class;
		case Type.BOOLEAN:
			return boolean.class;
		case Type.CHAR:
			return char.class;
		case Type.BYTE:
			return byte.class;
		case Type.SHORT:
			return short.class;
		case Type.INT:
			return int.class;
		case Type.FLOAT:
			return float.class;
		case Type.LONG:
			return long.class;
		case Type.DOUBLE:
			return double.class;
		case Type.OBJECT: {
			return BootstrapClassLoader.getBootstrapClassLoader()
					.loadGuestClass(type.getInternalName().replace('/', '.'),
							false);
		}
		case Type.ARRAY: {
			int[] dims = new int[type.getDimensions()];
			Class elementType = FakeMemberInfo.toVBCLClass(type.getElementType());
			return Array.newInstance(elementType, dims).getClass();

		}
		default:
			BuiltInSelfTest.REFLECTION.fail("Unknown type");
			return null;
		}
	}

	public ParameterBackend[] getFakeParameters() {
		ParameterBackend[] backends = new ParameterBackend[parameterTypes.length];
		for (int i = 0; i < backends.length; i++) {
			backends[i] = new ParameterBackend(this, i);
		}
		return backends;
	}

	@SuppressWarnings("unchecked")
	private static final Constructor COMMON_HOST_FAST_STRING_CONSTRUCTOR;
	private static final boolean CONSTRUCTOR_HAS_BOOLEAN_PARAM;
	static {
		Constructor con = null;
		boolean hasBooleanParam = false;
		try {
			con = String.class.getDeclaredConstructor(new Class[] {
					char[].class,
					boolean.class
			});
			con.setAccessible(true);
			hasBooleanParam = true;
		} catch (NoSuchMethodException | SecurityException e) {
			try {
				con = String.class.getDeclaredConstructor(new Class[] {
						char[].class
				});
				con.setAccessible(true);
			} catch (NoSuchMethodException | SecurityException e2) {
				BuiltInSelfTest.REFLECTION.fail("String constructor doesn't exist!");
			}
		}
		COMMON_HOST_FAST_STRING_CONSTRUCTOR = con;
		CONSTRUCTOR_HAS_BOOLEAN_PARAM = hasBooleanParam;
	}
	public Object fakeNewInstance(Object[] args) {
		if (COMMON_HOST_FAST_STRING_CONSTRUCTOR != null) {
			if (isGuestConstructorIntIntCharArray()) {
				try {
					return newHostFastString(args[2]);
				} catch (InstantiationException | IllegalAccessException
						| IllegalArgumentException
						| InvocationTargetException e) {
					;// won't happen
				}
			} else if (isGuestConstructorCharArrayBoolean()
					|| (BootInfo.getJRE().isSAP() && isGuestConstructorCharArrayInt())) {
				try {
					return newHostFastString(args[0]);
				} catch (InstantiationException | IllegalAccessException
						| IllegalArgumentException
						| InvocationTargetException e) {
					;// won't happen
				}
			}
		}
		BuiltInSelfTest.REFLECTION.fail("String constructor can't be instantiated!");
		return null;
	}

	/**
	 * Calls the host's sharing String constructor on the given char array, adding the boolean
	 * argument when the host constructor takes one.
	 */
	private static Object newHostFastString(Object chars) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return COMMON_HOST_FAST_STRING_CONSTRUCTOR.newInstance(CONSTRUCTOR_HAS_BOOLEAN_PARAM
				? new Object[] { chars, true }
				: new Object[] { chars });
	}

	private boolean isGuestConstructorCharArrayInt() {
		return declaringClass.equals(String.class)
				&& parameterTypes.length == 2
				&& parameterTypes[0].equals(char[].class)
				&& parameterTypes[1].equals(int.class);
	}

	private boolean isGuestConstructorIntIntCharArray() {
		return declaringClass.equals(String.class)
				&& parameterTypes.length == 3
				&& parameterTypes[0].equals(int.class)
				&& parameterTypes[1].equals(int.class)
				&& parameterTypes[2].equals(char[].class);
	}

	private boolean isGuestConstructorCharArrayBoolean() {
		return declaringClass.equals(String.class)
				&& parameterTypes.length == 2
				&& parameterTypes[0].equals(char[].class)
				&& parameterTypes[1].equals(boolean.class);
	}

	public Object fakeInvoke(Object thisRef, Object[] args) {
		if (returnType == void.class)
			return null;
		else if (returnType == boolean.class)
			return false;
		else if (returnType == byte.class)
			return (byte) 0;
		else if (returnType == short.class)
			return (short) 0;
		else if (returnType == char.class)
			return '\u0000';
		else if (returnType == float.class)
			return 0.0f;
		else if (returnType == int.class)
			return 0;
		else if (returnType == long.class)
			return 0L;
		else if (returnType == double.class)
			return 0.0;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("FakeMemberInfo[");
		buffer.append(declaringClass);
		buffer.append(".").append(name);
		if (parameterTypes != null) {
			buffer.append("(");
			for (Class c : parameterTypes) {
				MemberBackend.writeTypeDescriptor(buffer, c);
			}
			buffer.append(")");
			MemberBackend.writeTypeDescriptor(buffer, returnType);
		}
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		return declaringClass.getName().hashCode() ^ name.hashCode(); // parameter and return types are not included
	}

	@Override
	public boolean equals(Object other) {
		return this == other;
	}
}
