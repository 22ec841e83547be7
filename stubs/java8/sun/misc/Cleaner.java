/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/** Java 8 PhantomReference-based cleaner that runs a thunk once its referent is unreachable. */
public class Cleaner extends PhantomReference<Object> {

	private Cleaner(Object referent, Runnable thunk) {
		super(referent, new ReferenceQueue<Object>());
	}

	public static Cleaner create(Object ob, Runnable thunk) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void clean() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
