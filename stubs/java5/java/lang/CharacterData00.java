/*
 * Compile-only signature stand-in for the Java 5 and 6 class of the same name, whose lookups are static
 * there (Java 8 has instance members instead). Only the members that CharacterHandleJava5Plus calls; every
 * body throws. Only that file compiles against it; at run time the guest JRE provides the real class.
 */
package java.lang;

/** Java 5-6 Unicode property table of plane 0 (above Latin-1). */
public class CharacterData00 {

	public static int getNumericValue(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int toLowerCase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int toUpperCase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int toTitleCase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int getType(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static byte getDirectionality(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isJavaIdentifierPart(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isLowerCase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isJavaIdentifierStart(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isIdentifierIgnorable(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isUnicodeIdentifierPart(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isUnicodeIdentifierStart(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isUpperCase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isWhitespace(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isMirrored(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int digit(int ch, int radix) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
