package valvirel.host.config;

import java.lang.reflect.Member;
import java.util.Arrays;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * Debug tracing of the guest's reflection, switched on by the oceanic.TraceReflection flag. The
 * reflection backends report each member lookup and each access of a method, constructor or field
 * here; with the flag off every call returns at once.
 */
public final class TraceReflection {

	public static final boolean ENABLED = Flag.getBoolean(DebugOptions.TRACE_REFLECTION);

	private TraceReflection() {
	}

	public static void traceAccess(Member member) {
		if (ENABLED) {
			trace("access " + member);
		}
	}

	public static void traceGetDeclaredConstructors(Class clazz) {
		if (ENABLED) {
			trace(getName(clazz) + ".getDeclaredConstructors()");
		}
	}

	public static void traceGetConstructors(Class clazz) {
		if (ENABLED) {
			trace(getName(clazz) + ".getConstructors()");
		}
	}

	public static void traceGetDeclaredConstructor(Class clazz, Class[] paramTypes) {
		if (ENABLED) {
			trace(getName(clazz) + ".getDeclaredConstructor(" + getNames(paramTypes) + ")");
		}
	}

	public static void traceGetConstructor(Class clazz, Class[] paramTypes) {
		if (ENABLED) {
			trace(getName(clazz) + ".getConstructor(" + getNames(paramTypes) + ")");
		}
	}

	public static void traceGetDeclaredMethods(Class clazz) {
		if (ENABLED) {
			trace(getName(clazz) + ".getDeclaredMethods()");
		}
	}

	public static void traceGetMethods(Class clazz) {
		if (ENABLED) {
			trace(getName(clazz) + ".getMethods()");
		}
	}

	public static void traceGetDeclaredMethod(Class clazz, String name, Class[] paramTypes) {
		if (ENABLED) {
			trace(getName(clazz) + ".getDeclaredMethod(" + name + ", " + getNames(paramTypes) + ")");
		}
	}

	public static void traceGetMethod(Class clazz, String name, Class[] paramTypes) {
		if (ENABLED) {
			trace(getName(clazz) + ".getMethod(" + name + ", " + getNames(paramTypes) + ")");
		}
	}

	public static void traceGetField(Class clazz, String name) {
		if (ENABLED) {
			trace(getName(clazz) + ".getField(" + name + ")");
		}
	}

	public static void traceGetDeclaredField(Class clazz, String name) {
		if (ENABLED) {
			trace(getName(clazz) + ".getDeclaredField(" + name + ")");
		}
	}

	public static void traceGetDeclaredFields(Class clazz) {
		if (ENABLED) {
			trace(getName(clazz) + ".getDeclaredFields()");
		}
	}

	public static void traceGetFields(Class clazz) {
		if (ENABLED) {
			trace(getName(clazz) + ".getFields()");
		}
	}

	private static String getName(Class clazz) {
		return clazz == null ? "null" : clazz.getName();
	}

	private static String getNames(Class[] types) {
		if (types == null) {
			return "";
		}
		final String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = getName(types[i]);
		}
		final String list = Arrays.toString(names);
		return list.substring(1, list.length() - 1);
	}

	private static void trace(String message) {
		VMLog.info(LogCategory.REFLECT_BACKEND, "reflection: " + message);
	}
}
