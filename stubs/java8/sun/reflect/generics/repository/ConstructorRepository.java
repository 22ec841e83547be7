/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose paramTypes field
 * JDK 17 renamed; like the rest of the compile-time boot class path, every member is public. The
 * guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.reflect.generics.repository;

import java.lang.reflect.Type;

import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.tree.MethodTypeSignature;

/** Java 8 generic type information of a constructor, parsed lazily from its signature. */
public class ConstructorRepository extends GenericDeclRepository<MethodTypeSignature> {

	public Type[] paramTypes;
	public Type[] exceptionTypes;

	public ConstructorRepository(String rawSig, GenericsFactory f) {
		super(rawSig, f);
	}

	public MethodTypeSignature parse(String s) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static ConstructorRepository make(String rawSig, GenericsFactory f) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Type[] getParameterTypes() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Type[] getExceptionTypes() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
