/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

import java.util.Enumeration;

/** Java 8 enumeration over the elements of several enumerations in turn. */
public class CompoundEnumeration<E> implements Enumeration<E> {

	public CompoundEnumeration(Enumeration<E>[] enums) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean hasMoreElements() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public E nextElement() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
