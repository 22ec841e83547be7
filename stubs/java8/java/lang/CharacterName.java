/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose static get(int)
 * JDK 17 no longer has. Signatures only: the body throws.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package java.lang;

/** Java 8 lookup of Unicode character names. */
public class CharacterName {

	public static String get(int cp) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
