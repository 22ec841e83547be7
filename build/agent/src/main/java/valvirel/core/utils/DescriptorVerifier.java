/*
 * Splits member symbols of the form class.name(descriptor) or class.field into class name, member
 * name and descriptor, and checks that they parse when self-testing is on. A symbol missing a
 * required separator is sent to the REFLECTION self-test, which supplies the thrown value. Testing
 * runs whenever REFLECTION is enabled, and otherwise only if the given category is enabled.
 */
package valvirel.core.utils;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;

public final class DescriptorVerifier {


	private static boolean isTestingEnabled(BuiltInSelfTest bist) {
		if (BuiltInSelfTest.REFLECTION.isEnabled()) {
			return true;
		} else if (bist != null) {
			return bist.isEnabled();
		} else {
			return false;
		}
	}

	/**
	 * The argument and return types are parsed with ASM's Type; any throwable, parse errors
	 * included, is reported as an invalid descriptor.
	 */
	public static void testMethodDescriptor(BuiltInSelfTest bist, String signature) {
		if (isTestingEnabled(bist)) {
			try {
				String methodDesc = getMethodDescriptor(signature);
				Type[] args = Type.getArgumentTypes(methodDesc);
				for (Type next : args) {
					testType(bist, signature, next);
				}
				Type returnType = Type.getReturnType(methodDesc);
				testType(bist, signature, returnType);
			} catch(Throwable failed) {
				bist.fail(failed, "invalid descriptor '" + signature + "'");
			}
		}
	}

	public static void testFieldDescriptor(BuiltInSelfTest bist, String signature) {
		if (isTestingEnabled(bist)) {
			try {
				getClassName(signature);
				getFieldName(signature);
			} catch(Throwable failed) {
				bist.fail(failed, "invalid descriptor '" + signature + "'");
			}
		}
	}


	private static void testType(BuiltInSelfTest bist, String symbol, Type type) {
		// skip past any array specifier for now...
		while (type.getSort() == Type.ARRAY) {
			type = type.getElementType();
		}
		switch (type.getSort()) {
		// These are ok, as-is
		case Type.BOOLEAN:
		case Type.INT:
		case Type.CHAR:
		case Type.BYTE:
		case Type.LONG:
		case Type.DOUBLE:
		case Type.FLOAT:
		case Type.SHORT:
		case Type.VOID:
			break;
		case Type.OBJECT:
			String desc = type.getDescriptor();
			if (desc.startsWith("L") == false 
					|| desc.endsWith(";") == false) {
				bist.fail("invalid descriptor '" + symbol + "'");
			}
			break;
		case Type.METHOD:
		default:
			break;
		}
	}
	
	/**
	 * Everything after the first dot: "java/lang/System.out" gives "out".
	 */
	public static String getFieldName(String symbol) {
		return substring(symbol, dotIndex(symbol) + 1, symbol.length());
	}
	
	private static int dotIndex(String symbol) {
		int dotIndex = symbol.indexOf('.');
		// A symbol that starts with a dot is rejected the same way as one with no dot at all.
		if (dotIndex > 0) {
			return dotIndex;
		} else {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
		}
	}

	private static int descIndex(String symbol) {
		int descIndex = symbol.indexOf('(');
		if (descIndex > 0) {
			return descIndex;
		} else {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
		}
	}

	private static String substring(String symbol, int startIndex, int endIndex) {
		if (startIndex < 0 && startIndex >= endIndex) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
		} else {
			return symbol.substring(startIndex,endIndex);
		}
	}

	/**
	 * Because the split is at the first dot, class parts must use slashes. For
	 * "java/lang/String.<init>(Ljava/lang/String;)V", the method name is "<init>" and the
	 * descriptor is "(Ljava/lang/String;)V".
	 */
	public static String getMethodName(String symbol) {
		return substring(symbol, dotIndex(symbol) + 1, descIndex(symbol));
	}
	
	public static String getMethodDescriptor(String symbol) {
		return substring(symbol, descIndex(symbol), symbol.length());
	}
	
	public static String getClassName(String symbol) {
		// Unlike dotIndex, a dot at index 0 is accepted here and gives an empty class name; the
		// slashes before the dot become dots, as in "java.lang.String".
		int dotIndex = symbol.indexOf('.');
		if (dotIndex < 0) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
		} else {
			return substring(symbol, 0, dotIndex).replace('/', '.');
		}
	}


}
