/*
 * Supplies replacements for Character's single-char query and case-mapping methods. Each public
 * method forwards to the nested PrivilegedAccessor, which chooses a lookup table by the char's
 * range: values up to 0xFF go to CharacterDataLatin1, and all others go to CharacterData.
 * isJavaLetter and isJavaLetterOrDigit reuse the identifier start and part checks instead of
 * having their own table calls.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class CharacterHandleJava4 {

	private static final int FAST_PATH_MAX = 255;

	@IntrinsicImpl(alias = "java/lang/Character.getNumericValue(C)I")
	public static int getNumericValue(char ch) {
		return PrivilegedAccessor.getNumericValue(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toLowerCase(C)C")
	public static char toLowerCase(char ch) {
		return PrivilegedAccessor.toLowerCase(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toUpperCase(C)C")
	public static char toUpperCase(char ch) {
		return PrivilegedAccessor.toUpperCase(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.toTitleCase(C)C")
	public static char toTitleCase(char ch) {
		return PrivilegedAccessor.toTitleCase(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getType(C)I")
	public static int getType(char ch) {
		return PrivilegedAccessor.getType(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.getDirectionality(C)B")
	public static byte getDirectionality(char ch) {
		return PrivilegedAccessor.getDirectionality(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isDefined(C)Z")
	public static boolean isDefined(char ch) {
		return PrivilegedAccessor.isDefined(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isDigit(C)Z")
	public static boolean isDigit(char ch) {
		return PrivilegedAccessor.isDigit(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(C)Z")
	public static boolean isJavaIdentifierPart(char ch) {
		return PrivilegedAccessor.isJavaIdentifierPart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(C)Z")
	public static boolean isLetterOrDigit(char ch) {
		return PrivilegedAccessor.isLetterOrDigit(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLowerCase(C)Z")
	public static boolean isLowerCase(char ch) {
		return PrivilegedAccessor.isLowerCase(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(C)Z")
	public static boolean isJavaIdentifierStart(char ch) {
		return PrivilegedAccessor.isJavaIdentifierStart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(C)Z")
	public static boolean isIdentifierIgnorable(char ch) {
		return PrivilegedAccessor.isIdentifierIgnorable(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isLetter(C)Z")
	public static boolean isLetter(char ch) {
		return PrivilegedAccessor.isLetter(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(C)Z")
	public static boolean isSpaceChar(char ch) {
		return PrivilegedAccessor.isSpaceChar(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(C)Z")
	public static boolean isUnicodeIdentifierPart(char ch) {
		return PrivilegedAccessor.isUnicodeIdentifierPart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(C)Z")
	public static boolean isUnicodeIdentifierStart(char ch) {
		return PrivilegedAccessor.isUnicodeIdentifierStart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isUpperCase(C)Z")
	public static boolean isUpperCase(char ch) {
		return PrivilegedAccessor.isUpperCase(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isWhitespace(C)Z")
	public static boolean isWhitespace(char ch) {
		return PrivilegedAccessor.isWhitespace(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isMirrored(C)Z")
	public static boolean isMirrored(char ch) {
		return PrivilegedAccessor.isMirrored(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetter(C)Z")
	public static boolean isJavaLetter(char ch) {
		// Answers through isJavaIdentifierStart, so both aliases give identical results for every
		// char.
		return isJavaIdentifierStart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.isJavaLetterOrDigit(C)Z")
	public static boolean isJavaLetterOrDigit(char ch) {
		// Answers through isJavaIdentifierPart, so both aliases give identical results for every
		// char.
		return isJavaIdentifierPart(ch);
	}

	@IntrinsicImpl(alias = "java/lang/Character.digit(CI)I")
	public static int digit(char ch, int radix) {
		// The radix is passed to the table unchanged, so any radix handling happens there.
		return PrivilegedAccessor.digit(ch, radix);
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		private static int getNumericValue(char ch) {
			// The bound is inclusive, and char is unsigned, so there are no negative cases. For
			// example, 'A' (0x41) and 'é' (0xE9) use the Latin-1 table, while 'Ā' (0x100) falls
			// through to CharacterData.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.getNumericValue(ch);
			}
			return CharacterData.getNumericValue(ch);
		}

		private static int digit(char ch, int radix) {
			// Both tables receive the same radix; only the char decides which one answers.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.digit(ch, radix);
			}
			return CharacterData.digit(ch, radix);
		}

		private static boolean isMirrored(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isMirrored(ch);
			}
			return CharacterData.isMirrored(ch);
		}

		private static boolean isWhitespace(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isWhitespace(ch);
			}
			return CharacterData.isWhitespace(ch);
		}

		private static boolean isUpperCase(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isUpperCase(ch);
			}
			return CharacterData.isUpperCase(ch);
		}

		private static boolean isUnicodeIdentifierStart(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isUnicodeIdentifierStart(ch);
			}
			return CharacterData.isUnicodeIdentifierStart(ch);
		}

		private static boolean isUnicodeIdentifierPart(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isUnicodeIdentifierPart(ch);
			}
			return CharacterData.isUnicodeIdentifierPart(ch);
		}

		private static boolean isSpaceChar(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isSpaceChar(ch);
			}
			return CharacterData.isSpaceChar(ch);
		}

		private static boolean isLetter(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isLetter(ch);
			}
			return CharacterData.isLetter(ch);
		}

		private static boolean isIdentifierIgnorable(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isIdentifierIgnorable(ch);
			}
			return CharacterData.isIdentifierIgnorable(ch);
		}

		private static boolean isJavaIdentifierStart(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isJavaIdentifierStart(ch);
			}
			return CharacterData.isJavaIdentifierStart(ch);
		}

		private static boolean isLowerCase(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isLowerCase(ch);
			}
			return CharacterData.isLowerCase(ch);
		}

		private static boolean isLetterOrDigit(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isLetterOrDigit(ch);
			}
			return CharacterData.isLetterOrDigit(ch);
		}

		private static boolean isJavaIdentifierPart(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isJavaIdentifierPart(ch);
			}
			return CharacterData.isJavaIdentifierPart(ch);
		}

		private static boolean isDigit(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isDigit(ch);
			}
			return CharacterData.isDigit(ch);
		}

		private static boolean isDefined(char ch) {
			if (ch <= 0xFF) {
				return CharacterDataLatin1.isDefined(ch);
			}
			return CharacterData.isDefined(ch);
		}

		private static byte getDirectionality(char ch) {
			// Directionality comes back as a byte, matching the (C)B descriptor of the public
			// alias.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.getDirectionality(ch);
			}
			return CharacterData.getDirectionality(ch);
		}

		private static int getType(char ch) {
			// The general category is returned as the table's int code, with no translation here.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.getType(ch);
			}
			return CharacterData.getType(ch);
		}

		private static char toTitleCase(char ch) {
			// Only the input is range-tested; the returned char is not restricted to the same
			// range.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.toTitleCase(ch);
			}
			return CharacterData.toTitleCase(ch);
		}

		private static char toUpperCase(char ch) {
			// As with title case, a Latin-1 input is mapped by CharacterDataLatin1 whatever char
			// it maps to.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.toUpperCase(ch);
			}
			return CharacterData.toUpperCase(ch);
		}

		private static char toLowerCase(char ch) {
			// Lowercasing follows the same split: inputs up to 0xFF use CharacterDataLatin1, and
			// all others use CharacterData.
			if (ch <= 0xFF) {
				return CharacterDataLatin1.toLowerCase(ch);
			}
			return CharacterData.toLowerCase(ch);
		}

	}

}
