/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

/** Java 8 back end of Constructor.newInstance. */
public interface ConstructorAccessor {
	Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
