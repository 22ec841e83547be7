/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

import sun.reflect.ConstantPool;

/** Java 8 back door from other JDK packages into java.lang internals. */
public interface JavaLangAccess {
	ConstantPool getConstantPool(Class<?> klass);
}
