/*
 * Resolves a constructor from a symbol of the form class.<init>(descriptor) and invokes it
 * reflectively. Construction finds the class through TypeAccess and checks the descriptor with
 * DescriptorVerifier. It then compares each declared constructor's descriptor with the symbol's
 * and makes the match accessible; if nothing matches, the instance is left unsupported.
 * newInstance rethrows exceptions from the target constructor or its class initializer unwrapped.
 * Other reflection failures are reported to the self-test before an UnsupportedOperationException
 * is thrown.
 */
package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

public final class ConstructorAccess<V> extends TypeAccess {
	/**
	 * Null when the class is not found or no declared constructor matches; isSupported reports
	 * exactly this.
	 */
	private final Constructor constructor;

	public ConstructorAccess(BuiltInSelfTest bist, Object namespace, String symbol) {
		super(bist, namespace, symbol);
		DescriptorVerifier.testMethodDescriptor(bist, symbol);
		this.constructor = getConstructor(classLoader, symbol);
	}
	public ConstructorAccess(Object namespace, String symbol) {
		this(BuiltInSelfTest.REFLECTION, namespace, symbol);
	}

	public ConstructorAccess(BuiltInSelfTest bist, String symbol) {
		// With no explicit namespace, the loader of the class returned by getCallerClass is used.
		this(bist, getCallerClass().getClassLoader(), symbol);
	}
	public ConstructorAccess(String symbol) {
		this(BuiltInSelfTest.REFLECTION, symbol);
	}

	private Constructor getConstructor(ClassLoader loader, String symbol) {
		String className = getClassNameFromSymbol(symbol);
		Class clazz = getClass(loader, className);
		if (clazz == null) {
			return null;
		} else {
			if ("<init>".equals(getMethodNameFromSymbol(symbol)) == false) {
				bistType.fail("Invalid constructor symbol '" + symbol + "'");
			}
			String symbolDesc = getMethodDescriptorFromSymbol(symbol);
			try {
				Constructor[] cons = clazz.getDeclaredConstructors();
				for (Constructor con : cons) {
					String desc = Type.getConstructorDescriptor(con);
					// For classes from an application loader, the constructor's descriptor is
					// decoded through NSLRSupport with the requesting loader before it is compared
					// with the symbol's descriptor.
					if (ClassLoaderSupport.isApplicationLoader(clazz.getClassLoader())) {
						desc = NSLRSupport.decodeDescriptor(loader, desc);
					}
					if (desc.equals(symbolDesc)) {
						con.setAccessible(true);
						return con;
					}
				}
				return null;
			} catch(Exception failed) {
				throw bistType.failWithThrow(failed);
			}
		}
	}

	public final Class getDeclaringClass() {
		return getDeclaringClassExact(constructor);
	}

	Class getDeclaringClassExact(Constructor con) {
		if (con != null) {
			return con.getDeclaringClass();
		}
		return null;
	}


	@Override
	public boolean isSupported() {
		return this.constructor != null;
	}

	public V newInstance(Object... params) {
		return newInstance0(params);
	}

	public V newInstanceOrNull(Object... params) {
		if (isSupported()) {
			return newInstance(params);
		} else {
			return null;
		}
	}

	private V newInstance0(Object... params) {
		// failAccess always ends by throwing, so the constructor is never invoked while null.
		if (constructor == null) {
			failAccess(null, params);
		}
		try {
			return (V) constructor.newInstance(params);
		} catch (InvocationTargetException failed) {
			// The constructor's own exception is unwrapped from InvocationTargetException and
			// handed to UnsafeUtils.throwException.
			final Throwable cause = failed.getTargetException();
			throw UnsafeUtils.throwException(cause);
		} catch (Exception failed) {
			throw failAccess(failed, params);
		} catch (ExceptionInInitializerError initError) {
			Throwable cause = initError.getCause();
			throw UnsafeUtils.throwException(cause);
		}
	}
	
	private UnsupportedOperationException failAccess(Exception failed, Object[] params) {
		if (bistType.isEnabled()) {
			bistType.fail(failed, "Failure accessing constructor '" + constructor + "' with param types '" 
					+ Arrays.toString(params) + "'");
		} 
		throw new UnsupportedOperationException("The JVM does not support this operation; ConstructorAccess.");
	}
	
    /**
     * Tries firstClass, then each of otherClasses in order, and returns the first supported
     * access. If none is supported, the last one tried is returned, so callers still check
     * isSupported. Example: "<init>()V" with "a/B" gives the symbol "a/B.<init>()V".
     */
    public static ConstructorAccess getConstructorAccess(
    		BuiltInSelfTest category,
			String constructorAndDesc, String firstClass, String... otherClasses) {
		ConstructorAccess access = new ConstructorAccess(category, firstClass + "." + constructorAndDesc);
		if (access.isSupported()) {
			return access;
		} else {
			for (String clazz : otherClasses) {
				access = new ConstructorAccess(category, clazz + "." + constructorAndDesc);
				if (access.isSupported()) {
					return access;
				}
			}
			return access;
		}
    }


}
