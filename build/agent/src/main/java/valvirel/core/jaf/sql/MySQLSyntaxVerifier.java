/*
 * Lexes MySQL query text one token at a time: identifyNextToken classifies the token that starts
 * at a position, and verifyNextToken scans past it, returning the position just after it, or a
 * negated position when the token is malformed or unterminated. Two modes fixed at construction
 * change the lexing: in ansiQuotesMode a double quote opens a quoted identifier instead of a
 * string, and in noBackslashEscapeMode a backslash no longer escapes the next character.
 * Delimiters are matched against a static prefix tree, and numeric literals are checked by a
 * shared state machine that has no suffix state. The nested Factory turns setting strings into
 * these two flags.
 */
package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;

class MySQLSyntaxVerifier extends SQLSyntaxVerifier<MySQLToken> {
	/**
	 * Returns the one static, stateless instance, so every verifier shares it.
	 */
	@Override
	protected NumericStateVerifier getNumericVerifier() {
		return NUMERIC_STATE_VERIFIER;
	}

	/**
	 * Set once in the constructor; when true, backslashes in strings and in quoted variable names
	 * are ordinary characters.
	 */
	private final boolean noBackslashEscapeMode;
	/**
	 * When true, '"' delimits identifiers like a backtick; when false, it delimits strings.
	 */
	private final boolean ansiQuotesMode;
	private final DatabaseVendor vendor;

	private static final char ESCAPE_CHAR = '\\';
	private static final char[] ESCAPE_SEQ = {
		'0', '\'', '"', 'b', 'n', 'r', 't', 'Z', '\\', '%', '_'};

	MySQLSyntaxVerifier(boolean noBackslashEscapeMode, boolean ansiQuotesMode, DatabaseVendor vendor) {
		this.noBackslashEscapeMode = noBackslashEscapeMode;
		this.ansiQuotesMode = ansiQuotesMode;
		this.vendor = vendor;
	}

	/**
	 * The order of checks matters: comments come before numbers so "-- " is not read as a minus
	 * sign, hex and bit before numbers so "0x1F" is not split into 0 and x1F, and strings and
	 * quoted identifiers before identifiers so N'a' and .`c` are not taken as plain words.
	 */
	@Override
	protected MySQLToken identifyNextToken(final String query, final int start) {
		final int delimLength;
		if (isSingleLineComment(query, start))
			return MySQLToken.SINGLE_LINE_COMMENT;
		if (isMultiLineComment(query, start))
			return MySQLToken.MULTI_LINE_COMMENT;
		if (isHexadecimalLiteral(query, start))
			return MySQLToken.HEX_LITERAL;
		if (isBitLiteral(query, start))
			return MySQLToken.BIT_LITERAL;
		if (isNumericLiteral(query, start))
			return MySQLToken.NUMERIC_LITERAL;
		if (isStringLiteral(query, start))
			return MySQLToken.STRING_LITERAL;
		if (isQuotedIdentifier(query, start))
			return MySQLToken.QUOTED_IDENTIFIER;
		if (isUserDefinedVariable(query, start))
			return MySQLToken.USER_DEFINED_VARIABLE;
		if (isIdentifier(query, start))
			return MySQLToken.IDENTIFIER;
		// The prefix tree holds delimiters of one to three characters, so the switch covers each
		// length it can return; "<=>" gives 3.
		if ((delimLength = getDelimiterLength(query, start)) > 0) {
			switch (delimLength) {
				case 1:
					return MySQLToken.LENGTH_ONE_DELIMITER;
				case 2:
					return MySQLToken.LENGTH_TWO_DELIMITER;
				case 3:
					return MySQLToken.LENGTH_THREE_DELIMITER;
			}
		}
		return MySQLToken.UNKNOWN_TOKEN;
	}

	/**
	 * A negated start signals failure; UNKNOWN_TOKEN has no case and always lands on the final
	 * return.
	 */
	@Override
	protected int verifyNextToken(final MySQLToken nextToken, final String query, final int start) {
		switch (nextToken) {
			case LENGTH_ONE_DELIMITER:
				return start + 1;
			case LENGTH_TWO_DELIMITER:
				return start + 2;
			case LENGTH_THREE_DELIMITER:
				return start + 3;
			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(query, start);
			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(query, start);
			case STRING_LITERAL:
				return verifyStringLiteral(query, start);
			case NUMERIC_LITERAL:
				return verifyNumericLiteral(query, start);
			case IDENTIFIER:
				return verifyIdentifier(query, start);
			case QUOTED_IDENTIFIER:
				return verifyQuotedIdentifier(query, start);
			case HEX_LITERAL:
				return verifyHexadecimalLiteral(query, start);
			case BIT_LITERAL:
				return verifyBitLiteral(query, start);
			case USER_DEFINED_VARIABLE:
				return verifyUserDefinedVariable(query, start);
		}
		return start * -1;
	}

	@Override
	protected MySQLToken getUnknownToken() {
		return MySQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected MySQLToken getLengthOneDelimiterToken() {
		return MySQLToken.LENGTH_ONE_DELIMITER;
	}

	/**
	 * Returns the length of the longest delimiter found starting at start.
	 */
	private int getDelimiterLength(final String query, final int start) {
		return PREFIX_TREE.getLongestPrefixLength(query, start);
	}

	/**
	 * Skips a charset introducer first, so N'abc' and _utf8'abc' are both strings; '"' counts only
	 * outside ANSI quotes mode.
	 */
	private boolean isStringLiteral(final String query, int start) {
		start = firstCharacterPositionAfterCharSet(query, start);
		if (start >= query.length())
			return false;
		final char c = query.charAt(start);
		return (c == '\'' || (c == '"' && !ansiQuotesMode));
	}

	/**
	 * Returns the position of the quote after an introducer, or start when there is none; 'n' or
	 * 'N' returns start + 1 unchecked, leaving the caller to test that character. For "_latin1'a'"
	 * at 0 the scan stops at the quote and returns 7.
	 */
	private int firstCharacterPositionAfterCharSet(final String query, final int start) {
		char c = query.charAt(start);

		if (c == 'n' || c == 'N')
			return start + 1;
		if (c == '_') {
			int i = start;
			while (i < query.length()) {
				c = query.charAt(i);
				if (c != '_' && !LETTER_OR_DIGIT_CHECKER.matches(c)) {
					if (c == '\'' || (c == '"' && !ansiQuotesMode))
						return i;
					else
						return start;
				}
				i++;
			}
		}
		// Also reached when an underscore word runs to the end of the query with no quote after
		// it.
		return start;
	}

	/**
	 * A leading '.' is allowed so the second part of a qualified name such as .`col` is
	 * recognised.
	 */
	private boolean isQuotedIdentifier(final String query, final int start) {
		char c = query.charAt(start);
		if (c == '.' && start + 1 < query.length())
			c = query.charAt(start + 1);
		return (c == '`' || (c == '"' && ansiQuotesMode));
	}

	/**
	 * Any character from 0x80 up starts an identifier, as does '.'; digits never get here because
	 * numeric literals are tested first.
	 */
	private boolean isIdentifier(final String query, final int start) {
		final int c = query.charAt(start);
		final boolean isValidAscii = c == '.' || c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches((char) c);
		final boolean isValidUnicode = c >= 0x80 && c <= 0xFFFF;
		return isValidAscii || isValidUnicode;
	}

	/**
	 * Accepts an optional sign and then an optional '.', and requires a digit after them: "-.5" is
	 * numeric, but "-x", a lone "+" at the end, and "-- " are not.
	 */
	private boolean isNumericLiteral(final String query, int start) {
		char c = query.charAt(start);
		final int queryLength = query.length();
		if (c == '-' || c == '+') {
			if (isSingleLineComment(query, start) || ((start + 1) >= queryLength)) {
				return false;
			} else {
				start++;
				c = query.charAt(start);
			}
		}
		if (c == '.') {
			if ((start + 1) >= queryLength) {
				return false;
			} else {
				start++;
				c = query.charAt(start);
			}
		}
		return DIGIT_CHECKER.matches(c);
	}

	/**
	 * Returns whether there is a comment starting at the given position of the
	 * query
	 */
	@Override
	protected boolean isComment(final MySQLToken commentType, final String query, final int start) {
		// Any token type other than the two comment types gives false.
		if (commentType == MySQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, start);
		} else if (commentType == MySQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, start);
		}
		return false;
	}

	/**
	 * "--" needs a trailing space to count as a comment; "--x" instead becomes a minus delimiter.
	 */
	private boolean isSingleLineComment(final String query, final int start) {
		return (query.charAt(start) == '#' || query.startsWith("-- ", start));
	}

	private boolean isMultiLineComment(final String query, final int start) {
		return (query.startsWith("/*", start));
	}

	/**
	 * Returns the first character position after any single line comment starting at start
	 */
	private int verifySingleLineComment(final String query, int start) {
		char c;
		final int queryLength = query.length();
		start++;
		for (; start < queryLength; start++) {
			c = query.charAt(start);
			if (c == '\n') {
				return start + 1;
			}
		}
		return queryLength;
	}

	/**
	 * Returns the first character position after any multi-line comment starting at start
	 */
	private int verifyMultiLineComment(final String query, final int start) {
		int foundIndex = query.indexOf("*/", start + 2);
		if (foundIndex >= 0) {
			foundIndex += 2;
		}
		return foundIndex;
	}

	/**
	 * Returns the first character position after any string literal starting at start
	 */
	private int verifyStringLiteral(final String query, int position) {
		final int queryLength = query.length();
		position = firstCharacterPositionAfterCharSet(query, position);
		final char terminalChar = query.charAt(position++);
		for (; position < queryLength; position++) {
			char c = query.charAt(position);
			if (!noBackslashEscapeMode && c == ESCAPE_CHAR) {
				position++;
				// A backslash as the last character leaves the literal unterminated.
				if (position == queryLength)
					return queryLength * -1;
				for (char escapedChar : ESCAPE_SEQ) {
					if (query.charAt(position) == escapedChar) {
						break;
					}
				}
			} else if ((c == '\'' && terminalChar == '\'') || (c == '"' && terminalChar == '"' && !ansiQuotesMode)) {
				if (++position == queryLength)
					return queryLength;
				position = skipWhitespace(query, position, queryLength);
				if (position >= queryLength || query.charAt(position) != terminalChar) {
					return position;
				}
			}
		}
		// Reaching the end without a closing quote returns the negated query length.
		return queryLength * -1;
	}

	/**
	 * The closing quote must match the opening one, a doubled quote continues the name, and a '.'
	 * after the close chains into the next part. For "`a`.`b`" the dot at 3 leads to
	 * verifyMultiPartIdentifier(4), which returns 7.
	 */
	private int verifyQuotedIdentifier(final String query, int start) {
		if (query.charAt(start) == '.')
			start += 1;
		final char terminalChar = query.charAt(start);
		final int queryLength = query.length();
		start += 1;
		for (; start < queryLength; start++) {
			int c = query.charAt(start);
			// A NUL character inside the quotes fails the identifier.
			boolean isOutsideValidRange = (c < 1 || c > 0xFFFF);
			if (isOutsideValidRange) {
				return queryLength * -1;
			} else if ((c == '`' && terminalChar == '`') || (c == '"' && terminalChar == '"' && ansiQuotesMode)) {
				start++;
				if (start >= queryLength) {
					return start;
				}
				c = query.charAt(start);
				if ((c == '`' && terminalChar == '`') || (c == '"' && terminalChar == '"' && ansiQuotesMode)) {
					// a doubled quote stands for the quote character itself; keep scanning
				} else if (isMultiPartIdentifier(query, start)) {
					return verifyMultiPartIdentifier(query, start + 1);
				} else {
					return start;
				}
			}
		}
		return queryLength * -1;
	}

	private boolean isMultiPartIdentifier(final String query, final int start) {
		if (start < query.length()) {
			final char nextChar = query.charAt(start);
			return (nextChar == '.');
		}
		return false;
	}

	/**
	 * After a dot the next part must be quoted or plain; anything else, or the end of the query,
	 * fails with a negated position.
	 */
	private int verifyMultiPartIdentifier(final String query, final int start) {
		if (start >= query.length())
			return start * -1;
		if (isQuotedIdentifier(query, start)) {
			return verifyQuotedIdentifier(query, start);
		} else if (isIdentifier(query, start)) {
			return verifyIdentifier(query, start);
		}
		return start * -1;
	}

	/**
	 * The first character was already accepted by isIdentifier, so scanning starts one further.
	 * For "t.col " the dot at 1 passes on to position 2, and the result is 5.
	 */
	private int verifyIdentifier(final String query, int start) {
		final int queryLength = query.length();
		start += 1;
		for (; start < queryLength; start++) {
			final char c = query.charAt(start);
			final boolean isValidAscii = (c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c));
			final boolean isValidUnicode = (c >= 128 && c <= 0xFFFF);
			if (!isValidAscii && !isValidUnicode) {
				if (isMultiPartIdentifier(query, start)) {
					return verifyMultiPartIdentifier(query, start + 1);
				}
				return start;
			}
		}
		return queryLength;
	}

	/**
	 * A sign and a leading '.' are consumed first, and a digit must follow them. Each pass feeds
	 * the character where skipDigits stops into the state machine, consuming an exponent's sign
	 * and first digit at once. For "1.5e+3": '.' gives DECIMAL, 'e' gives EXPONENT, '+' gives
	 * EXPONENT_SIGN, '3' gives LAST_DIGIT, and 6 is returned.
	 */
	private int verifyNumericLiteral(final String query, int start) {
		int lastIndex = start;
		char lastChar = query.charAt(lastIndex);
		if (lastChar == '+' || lastChar == '-') {
			lastIndex++;
			lastChar = query.charAt(lastIndex);
		}
		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if (lastChar == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			lastIndex++;
			lastChar = query.charAt(lastIndex);
		}
		if (!getNumericVerifier().isDigit(lastChar)) {
			return lastIndex * -1;
		}
		int nextIndex = lastIndex;
		final int queryLength = query.length();
		while ((nextIndex = skipDigits(query, lastIndex, queryLength)) < queryLength) {
			state = getNumericVerifier().verifyNumericState(state, query.charAt(nextIndex));
			if (state == NumericStateVerifier.NumericState.EXPONENT && (nextIndex + 1) < queryLength) {
				nextIndex++;
				state = getNumericVerifier().verifyNumericState(state, query.charAt(nextIndex));
			}
			if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && (nextIndex + 1) < queryLength) {
				nextIndex++;
				state = getNumericVerifier().verifyNumericState(state, query.charAt(nextIndex));
			}
			if (state.isEnd()) {
				break;
			}
			lastIndex = nextIndex + 1;
		}
		// When the scan ends in EXPONENT or EXPONENT_SIGN, the character at lastIndex, if one
		// exists, advances the state one more step.
		if (!state.isComplete() && lastIndex < queryLength) {
			state = getNumericVerifier().verifyNumericState(state, query.charAt(lastIndex));
		}
		// An exponent with no digits stays incomplete, so "1e" returns -2.
		return (state.isValid() ? nextIndex : nextIndex * -1);
	}

	/**
	 * The length guard ensures two characters exist for the prefix tests.
	 */
	private boolean isHexadecimalLiteral(final String query, final int start) {
		if (start + 1 >= query.length()) {
			return false;
		}
		return query.startsWith("X\'", start) || query.startsWith("x\'", start) || query.startsWith("0x", start);
	}

	private int verifyHexadecimalLiteral(final String query, final int start) {
		return verifySingleQuotedOrUnquotedLiteralUsingChecker(query, start, HEX_CHECKER);
	}

	private boolean isBitLiteral(final String query, final int start) {
		if (start + 1 >= query.length()) {
			return false;
		}
		return query.startsWith("b\'", start) || query.startsWith("B\'", start) || query.startsWith("0b", start);
	}

	private int verifyBitLiteral(final String query, final int start) {
		return verifySingleQuotedOrUnquotedLiteralUsingChecker(query, start, BINARY_CHECKER);
	}

	/**
	 * The quoted form must close with a quote, while the unquoted form ends at the first character
	 * the checker rejects. "x'1F'" gives 5, "x'1G'" gives -4, and "0x1F+" gives 4.
	 */
	private int verifySingleQuotedOrUnquotedLiteralUsingChecker(final String query, final int start, final CharChecker checker) {
		int i = start + 2;
		final boolean isQuoted = query.charAt(start + 1) == '\'';
		while (i < query.length()) {
			final char c = query.charAt(i);
			if (checker.matches(c)) {
				i++;
				continue;
			} else if (c == '\'' && isQuoted) {
				return i + 1;
			} else {
				return (isQuoted ? i * -1 : i);
			}
		}
		return (isQuoted ? i * -1 : i);
	}

	/**
	 * '@' must be followed by a quote, '$', '_', '.' or a letter or digit; a lone '@' at the end
	 * is not a variable.
	 */
	private boolean isUserDefinedVariable(final String query, final int firstChar) {
		if (firstChar + 1 >= query.length())
			return false;
		if (query.charAt(firstChar) == '@') {
			final int secondCharIndex = firstChar + 1;
			final char secondChar = query.charAt(secondCharIndex);
			return isUserDefinedQuotedIdentifier(query, secondCharIndex) || secondChar == '$' || secondChar == '_' || secondChar == '.' || LETTER_OR_DIGIT_CHECKER.matches(secondChar);
		}
		return false;
	}

	private boolean isUserDefinedQuotedIdentifier(final String query, final int start) {
		final char c = query.charAt(start);
		return (c == '\'' || c == '`' || c == '"');
	}

	/**
	 * In a quoted name, a backslash skips the next character except inside backticks or in
	 * no-backslash mode, and a doubled terminal character continues the name; with no closing
	 * quote the result is the negated query length.
	 */
	private int verifyUserDefinedVariable(final String query, int start) {
		final int queryLength = query.length();
		start += 1;
		if (isUserDefinedQuotedIdentifier(query, start)) {
			// a quoted variable name ends at its closing quote
			final char terminalChar = query.charAt(start);
			for (start += 1; start < queryLength; start++) {
				final char c = query.charAt(start);
				if (c == ESCAPE_CHAR && terminalChar != '`' && !noBackslashEscapeMode) {
					start++;
				} else if (c == terminalChar) {
					if (start + 1 < queryLength && query.charAt(start + 1) == terminalChar) {
						start++;
					} else {
						return start + 1;
					}
				}
			}
			return queryLength * -1;
		}
		// An unquoted name stops at the first character outside '$', '_', '.', letters and digits.
		for (; start < queryLength; start++) {
			final char c = query.charAt(start);
			if (c != '$' && c != '_' && c != '.' && !LETTER_OR_DIGIT_CHECKER.matches(c)) {
				break;
			}
		}
		return start;
	}

	@Override
	public DatabaseVendor getDatabaseVendor()
	{
		return this.vendor;
	}

	/**
	 * The prefix tree of MySQL delimiters.
	 */
	private static final PrefixTree PREFIX_TREE = new PrefixTree();

	static {
		// "<=>" is the only three-character delimiter; "+" and "-" here are reached only when no
		// number follows them.
		PREFIX_TREE.addAll(Arrays.asList("||", "&&", "!", "<=>", "=", ">=", ">", "<=", "<", "<>", "!=", "|", "&", "<<", ">>", "+", "-", "*", "/", "%", "^", "~", "(", ")", "{", "}", ",", ";"));
	}

	/**
	 * A NumericStateVerifier for MySQL.
	 */
	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {
		@Override
		protected NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state for MySQLSyntaxVerifier");
		}

		@Override
		protected boolean isDigit(final char nextChar) {
			return SQLSyntaxVerifier.DIGIT_CHECKER.matches(nextChar);
		}

		@Override
		protected boolean isSuffix(final char nextChar) {
			return false;
		}
	};

	public abstract static class Factory extends SyntaxVerifierFactory {
		static final String ANSI_QUOTES = "ansiquotes";
		static final String NO_BACKSLASH_ESCAPES = "nobackslashescapes";
		private static final HashSet<String> MYSQL_SPECIFIC_KEYS = new HashSet<>(Arrays.asList(ANSI_QUOTES, NO_BACKSLASH_ESCAPES));

		public static void verifySettings(final String[] settings) {
			SyntaxVerifierFactory.verifySettings(settings, MYSQL_SPECIFIC_KEYS);
		}

		/**
		 * Checks the settings against the MySQL-specific keys before reading the two flags from
		 * them.
		 */
		public static SQLSyntaxVerifier create(final String[] settings, final DatabaseVendor vendor) {
			SyntaxVerifierFactory.verifySettings(settings, MYSQL_SPECIFIC_KEYS);
			final boolean ansiQuotes = isSettingOn(settings, ANSI_QUOTES);
			final boolean noBackSlashEscapes = isSettingOn(settings, NO_BACKSLASH_ESCAPES);
			return new MySQLSyntaxVerifier(noBackSlashEscapes, ansiQuotes, vendor);
		}
	}
}
