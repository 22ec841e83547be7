/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose Java 8 members
 * (isOtherLowercase, isOtherUppercase) JDK 17 no longer has. Signatures only: every body throws.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package java.lang;

/** Java 8 per-plane Unicode property table, reached through of(int). */
public abstract class CharacterData {

	public abstract int getType(int ch);
	public abstract boolean isWhitespace(int ch);
	public abstract boolean isMirrored(int ch);
	public abstract boolean isJavaIdentifierStart(int ch);
	public abstract boolean isJavaIdentifierPart(int ch);
	public abstract boolean isUnicodeIdentifierStart(int ch);
	public abstract boolean isUnicodeIdentifierPart(int ch);
	public abstract boolean isIdentifierIgnorable(int ch);
	public abstract int toLowerCase(int ch);
	public abstract int toUpperCase(int ch);
	public abstract int toTitleCase(int ch);
	public abstract int digit(int ch, int radix);
	public abstract int getNumericValue(int ch);
	public abstract byte getDirectionality(int ch);

	public boolean isOtherLowercase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isOtherUppercase(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isOtherAlphabetic(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isIdeographic(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static CharacterData of(int ch) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
