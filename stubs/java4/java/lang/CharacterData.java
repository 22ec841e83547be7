/*
 * Compile-only signature stand-in for the Java 1.4 class of the same name, whose lookups are static
 * there (Java 8 has instance members instead). Only the members that CharacterHandleJava4 calls; every
 * body throws. Only that file compiles against it; at run time the guest JRE provides the real class.
 */
package java.lang;

/** Java 1.4 Unicode property table of the chars above 0xFF. */
public class CharacterData {

	public static int getNumericValue(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int digit(char ch, int radix) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isMirrored(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isWhitespace(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isUpperCase(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isUnicodeIdentifierStart(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isUnicodeIdentifierPart(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isSpaceChar(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isLetter(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isIdentifierIgnorable(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isJavaIdentifierStart(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isLowerCase(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isLetterOrDigit(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isJavaIdentifierPart(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isDigit(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static boolean isDefined(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static byte getDirectionality(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static int getType(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static char toTitleCase(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static char toUpperCase(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static char toLowerCase(char ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
