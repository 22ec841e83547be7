/*
 * Supplies replacements for java.lang.Character queries, each tagged with the Character method it
 * stands in for. Every char overload widens its argument to int and calls the code point overload,
 * so both forms give the same answer. Code point methods either read the general category from
 * getType and test it against a bit mask, or go through the nested PrivilegedAccessor, which asks
 * CharacterData.of(codePoint) for the table that covers that code point. The case tests also
 * consult the other-lowercase and other-uppercase queries when HAS_OTHER_METHODS finds them on
 * CharacterData during class initialization. getName adds a block-plus-hex fallback on top of
 * CharacterName.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.util.Locale;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.unsafe.IntrinsicImpl;

/**
 * All members are static, and HAS_OTHER_METHODS is the only state, fixed once when the class is
 * initialized.
 */
@Inaccessible
public final class CharacterHandleJava7Plus {

	@IntrinsicImpl(alias = "java/lang/Character.isAlphabetic(I)Z")
	public static boolean isAlphabetic(int codePoint) {
		// The category comes from the same getType used by the other mask tests, so they all agree
		// on what a code point is.
		int type = CharacterHandleJava7Plus.getType(codePoint);
		// Bit n is set when general category n counts as alphabetic. UPPERCASE_LETTER through
		// OTHER_LETTER are 1 to 5 and LETTER_NUMBER is 10, so the mask is 0x43E.
		int mask = (1 << Character.UPPERCASE_LETTER) | (1 << Character.LOWERCASE_LETTER) |
				   (1 << Character.TITLECASE_LETTER) | (1 << Character.MODIFIER_LETTER) |
				   (1 << Character.OTHER_LETTER) | (1 << Character.LETTER_NUMBER);
		// Shifting right by the category brings that category's bit to position 0. For 'A' the
		// category is 1 and (0x43E >> 1) & 1 = 1, so the result is true and the Other_Alphabetic
		// lookup is skipped. Categories go up to 30, so the shift stays inside the int.
		return ((mask >> type) & 1) != 0 || PrivilegedAccessor.isOtherAlphabetic(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isIdeographic(I)Z")
	public static boolean isIdeographic(int codePoint) {
		return PrivilegedAccessor.isIdeographic(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getNumericValue(I)I")
	public static int getNumericValue(int codePoint) {
		return PrivilegedAccessor.getNumericValue(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getNumericValue(C)I")
	public static int getNumericValue(char ch) {
		// Widening a char to int keeps its value, 0 to 0xFFFF, so the code point overload sees the
		// same character.
		return CharacterHandleJava7Plus.getNumericValue((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toLowerCase(I)I")
	public static int toLowerCase(int codePoint) {
		return PrivilegedAccessor.toLowerCase(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toLowerCase(C)C")
	public static char toLowerCase(char ch) {
		// The cast back to char keeps only the low 16 bits of the mapped code point.
		return (char) CharacterHandleJava7Plus.toLowerCase((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toUpperCase(I)I")
	public static int toUpperCase(int codePoint) {
		return PrivilegedAccessor.toUpperCase(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toUpperCase(C)C")
	public static char toUpperCase(char ch) {
		// As with toLowerCase(char), the result is narrowed to 16 bits.
		return (char) CharacterHandleJava7Plus.toUpperCase((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toTitleCase(I)I")
	public static int toTitleCase(int codePoint) {
		return PrivilegedAccessor.toTitleCase(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toTitleCase(C)C")
	public static char toTitleCase(char ch) {
		// Narrowed to char in the same way as the other char case mappings.
		return (char) CharacterHandleJava7Plus.toTitleCase((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getType(I)I")
	public static int getType(int codePoint) {
		// The mask tests in this class all rely on this category value.
		return PrivilegedAccessor.getType(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getType(C)I")
	public static int getType(char ch) {
		return CharacterHandleJava7Plus.getType((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getDirectionality(I)B")
	public static byte getDirectionality(int codePoint) {
		return PrivilegedAccessor.getDirectionality(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getDirectionality(C)B")
	public static byte getDirectionality(char ch) {
		return CharacterHandleJava7Plus.getDirectionality((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isDefined(I)Z")
	public static boolean isDefined(int codePoint) {
		// UNASSIGNED is category 0, so any assigned category gives true.
		return CharacterHandleJava7Plus.getType(codePoint) != Character.UNASSIGNED;
	}

	@IntrinsicImpl(alias = "java/lang/Character.isDefined(C)Z")
	public static boolean isDefined(char ch) {
		return CharacterHandleJava7Plus.isDefined((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isDigit(I)Z")
	public static boolean isDigit(int codePoint) {
		// Only category 9, DECIMAL_DIGIT_NUMBER, counts, so a LETTER_NUMBER such as U+2160 gives
		// false here.
		return CharacterHandleJava7Plus.getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER;
	}

	@IntrinsicImpl(alias = "java/lang/Character.isDigit(C)Z")
	public static boolean isDigit(char ch) {
		return CharacterHandleJava7Plus.isDigit((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(I)Z")
	public static boolean isJavaIdentifierPart(int codePoint) {
		return PrivilegedAccessor.isJavaIdentifierPart(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(C)Z")
	public static boolean isJavaIdentifierPart(char ch) {
		return CharacterHandleJava7Plus.isJavaIdentifierPart((int)ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(I)Z")
	public static boolean isLetterOrDigit(int codePoint) {
		int type = getType(codePoint);
		// Letter categories 1 to 5 plus DECIMAL_DIGIT_NUMBER (9) give mask 0x23E. For '7'
		// (category 9) the test gives 1. For '_' (CONNECTOR_PUNCTUATION, 23) it gives 0.
		int mask = (1 << Character.UPPERCASE_LETTER) | (1 << Character.LOWERCASE_LETTER) |
				   (1 << Character.TITLECASE_LETTER) | (1 << Character.MODIFIER_LETTER) |
				   (1 << Character.OTHER_LETTER) | (1 << Character.DECIMAL_DIGIT_NUMBER);
		return ((mask >> type) & 1) != 0;
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(C)Z")
	public static boolean isLetterOrDigit(char ch) {
		return CharacterHandleJava7Plus.isLetterOrDigit((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLowerCase(I)Z")
	public static boolean isLowerCase(int codePoint) {
		return PrivilegedAccessor.isLowerCase(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLowerCase(C)Z")
	public static boolean isLowerCase(char ch) {
		return CharacterHandleJava7Plus.isLowerCase((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(I)Z")
	public static boolean isJavaIdentifierStart(int codePoint) {
		return PrivilegedAccessor.isJavaIdentifierStart(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(C)Z")
	public static boolean isJavaIdentifierStart(char ch) {
		return CharacterHandleJava7Plus.isJavaIdentifierStart((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(I)Z")
	public static boolean isIdentifierIgnorable(int codePoint) {
		return PrivilegedAccessor.isIdentifierIgnorable(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(C)Z")
	public static boolean isIdentifierIgnorable(char ch) {
		return CharacterHandleJava7Plus.isIdentifierIgnorable((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLetter(I)Z")
	public static boolean isLetter(int codePoint) {
		int type = getType(codePoint);
		// Mask 0x3E covers categories 1 to 5 only. LETTER_NUMBER is left out, so U+2160 is not a
		// letter here but is alphabetic in isAlphabetic.
		int mask = (1 << Character.UPPERCASE_LETTER) | (1 << Character.LOWERCASE_LETTER) |
				   (1 << Character.TITLECASE_LETTER) | (1 << Character.MODIFIER_LETTER) |
				   (1 << Character.OTHER_LETTER);
		return ((mask >> type) & 1) != 0;
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLetter(C)Z")
	public static boolean isLetter(char ch) {
		return CharacterHandleJava7Plus.isLetter((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(I)Z")
	public static boolean isSpaceChar(int codePoint) {
		int type = getType(codePoint);
		// Categories 12, 13 and 14 give mask 0x7000. A tab is CONTROL (15), so it is not a space
		// char, although isWhitespace may still accept it through CharacterData.
		int mask = (1 << Character.SPACE_SEPARATOR) | (1 << Character.LINE_SEPARATOR) |
				   (1 << Character.PARAGRAPH_SEPARATOR);
		return ((mask >> type) & 1) != 0;
	}

	@IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(C)Z")
	public static boolean isSpaceChar(char ch) {
		return CharacterHandleJava7Plus.isSpaceChar((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(I)Z")
	public static boolean isUnicodeIdentifierPart(int codePoint) {
		return PrivilegedAccessor.isUnicodeIdentifierPart(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(C)Z")
	public static boolean isUnicodeIdentifierPart(char ch) {
		return CharacterHandleJava7Plus.isUnicodeIdentifierPart((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(I)Z")
	public static boolean isUnicodeIdentifierStart(int codePoint) {
		return PrivilegedAccessor.isUnicodeIdentifierStart(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(C)Z")
	public static boolean isUnicodeIdentifierStart(char ch) {
		return CharacterHandleJava7Plus.isUnicodeIdentifierStart((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUpperCase(I)Z")
	public static boolean isUpperCase(int codePoint) {
		return PrivilegedAccessor.isUpperCase(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUpperCase(C)Z")
	public static boolean isUpperCase(char ch) {
		return CharacterHandleJava7Plus.isUpperCase((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isWhitespace(I)Z")
	public static boolean isWhitespace(int codePoint) {
		return PrivilegedAccessor.isWhitespace(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isWhitespace(C)Z")
	public static boolean isWhitespace(char ch) {
		return CharacterHandleJava7Plus.isWhitespace((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isMirrored(I)Z")
	public static boolean isMirrored(int codePoint) {
		return PrivilegedAccessor.isMirrored(codePoint);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isMirrored(C)Z")
	public static boolean isMirrored(char ch) {
		return CharacterHandleJava7Plus.isMirrored((int) ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetter(C)Z")
	public static boolean isJavaLetter(char ch) {
		// The legacy name maps straight to the identifier-start test. The char argument goes
		// through the char overload, which widens it.
		return CharacterHandleJava7Plus.isJavaIdentifierStart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetterOrDigit(C)Z")
	public static boolean isJavaLetterOrDigit(char ch) {
		// The legacy name maps straight to the identifier-part test, in the same way as
		// isJavaLetter.
		return CharacterHandleJava7Plus.isJavaIdentifierPart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.digit(II)I")
	public static int digit(int codePoint, int radix) {
		// Radix handling is left entirely to CharacterData.digit; this method adds no checks of
		// its own.
		return PrivilegedAccessor.digit(codePoint, radix);
	}

	@IntrinsicImpl(alias = "java/lang/Character.digit(CI)I")
	public static int digit(char ch, int radix) {
		return CharacterHandleJava7Plus.digit((int) ch, radix);
	}

	/**
	 * Falls back to the Unicode block name followed by the hexadecimal code point when no character name is known.
	 */
	@IntrinsicImpl(alias = "java/lang/Character.getName(I)Ljava/lang/String;")
	public static String getName(int codePoint) {
		// Values outside 0 to 0x10FFFF are rejected before any table lookup.
		if (!Character.isValidCodePoint(codePoint)) {
			throw new IllegalArgumentException();
		}

		// A non-null result from CharacterName is returned as is. Null means no stored name
		// exists.
		String name = PrivilegedAccessor.getName(codePoint);
		if (name != null) {
			return name;
		}

		// Unassigned code points get null instead of the block fallback.
		if (CharacterHandleJava7Plus.getType(codePoint) == Character.UNASSIGNED) {
			return null;
		}

		Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
		if (block != null) {
			// Underscores in the block constant become spaces, and the hex digits are uppercased
			// with Locale.ENGLISH so the result does not depend on the default locale. For
			// example, a nameless U+E000 in PRIVATE_USE_AREA would give "PRIVATE USE AREA E000".
			return block.toString().replace('_', ' ') + " " +
				   Integer.toHexString(codePoint).toUpperCase(Locale.ENGLISH);
		} else {
			// Without a block, the name is just the uppercase hex of the code point, with no
			// leading zeros.
			return Integer.toHexString(codePoint).toUpperCase(Locale.ENGLISH);
		}
	}


	// Whether CharacterData provides the isOtherLowercase/isOtherUppercase queries.
	private final static boolean HAS_OTHER_METHODS =
			new MethodAccess(BuiltInSelfTest.REFLECTION,
							 "java/lang/CharacterData.isOtherLowercase(I)Z").isSupported();

	/**
	 * Each method selects the table with CharacterData.of(codePoint) and forwards the same code
	 * point to it. All access to CharacterData and CharacterName in this file goes through this
	 * class.
	 */
	@Inaccessible
	final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static boolean isIdeographic(int codePoint) {
			return CharacterData.of(codePoint).isIdeographic(codePoint);
		}

		static boolean isOtherAlphabetic(int codePoint) {
			return CharacterData.of(codePoint).isOtherAlphabetic(codePoint);
		}

		static int getNumericValue(int codePoint) {
			return CharacterData.of(codePoint).getNumericValue(codePoint);
		}

		static int toLowerCase(int codePoint) {
			return CharacterData.of(codePoint).toLowerCase(codePoint);
		}

		static int toUpperCase(int codePoint) {
			return CharacterData.of(codePoint).toUpperCase(codePoint);
		}

		static int toTitleCase(int codePoint) {
			return CharacterData.of(codePoint).toTitleCase(codePoint);
		}

		static int getType(int codePoint) {
			return CharacterData.of(codePoint).getType(codePoint);
		}

		static byte getDirectionality(int codePoint) {
			return CharacterData.of(codePoint).getDirectionality(codePoint);
		}

		static boolean isJavaIdentifierPart(int codePoint) {
			return CharacterData.of(codePoint).isJavaIdentifierPart(codePoint);
		}

		static boolean isLowerCase(int codePoint) {
			boolean isOtherLowerCase = false;
			// When the queries are absent, isOtherLowerCase stays false and only category
			// LOWERCASE_LETTER (2) decides the result.
			if (HAS_OTHER_METHODS) {
				isOtherLowerCase = CharacterData.of(codePoint).isOtherLowercase(codePoint);
			}
			// This getType is the accessor's own, so it reads the same table as the outer getType.
			return getType(codePoint) == Character.LOWERCASE_LETTER || isOtherLowerCase;
		}

		static boolean isJavaIdentifierStart(int codePoint) {
			return CharacterData.of(codePoint).isJavaIdentifierStart(codePoint);
		}

		static boolean isIdentifierIgnoreable(int codePoint) {
			return CharacterData.of(codePoint).isIdentifierIgnorable(codePoint);
		}

		static boolean isUnicodeIdentifierPart(int codePoint) {
			return CharacterData.of(codePoint).isUnicodeIdentifierPart(codePoint);
		}

		static boolean isUnicodeIdentifierStart(int codePoint) {
			return CharacterData.of(codePoint).isUnicodeIdentifierStart(codePoint);
		}

		static boolean isUpperCase(int codePoint) {
			boolean isOtherUpperCase = false;
			// This mirrors isLowerCase, using UPPERCASE_LETTER (1) and the other-uppercase query.
			if (HAS_OTHER_METHODS) {
				isOtherUpperCase = CharacterData.of(codePoint).isOtherUppercase(codePoint);
			}
			return getType(codePoint) == Character.UPPERCASE_LETTER || isOtherUpperCase;
		}

		static boolean isWhitespace(int codePoint) {
			return CharacterData.of(codePoint).isWhitespace(codePoint);
		}

		static boolean isMirrored(int codePoint) {
			return CharacterData.of(codePoint).isMirrored(codePoint);
		}

		static int digit(int codePoint, int radix) {
			return CharacterData.of(codePoint).digit(codePoint, radix);
		}

		static boolean isIdentifierIgnorable(int codePoint) {
			return CharacterData.of(codePoint).isIdentifierIgnorable(codePoint);
		}

		static String getName(int codePoint) {
			// No range check happens here; getName validates the code point before calling.
			return CharacterName.get(codePoint);
		}
	}
}
