package valvirel.core.jaf.sql;

import java.util.Arrays;

/**
 * Tokenizer for Oracle SQL. Each verify method returns the exclusive end index of the token; a
 * negated index marks a token that could not be completed.
 */
class OracleSQLSyntaxVerifier extends SQLSyntaxVerifier<OracleSQLToken> {

	private static final PrefixTree PREFIX_TREE;

	static {
		PREFIX_TREE = new PrefixTree();
		// The tree returns the longest match, so "<>" or "||" becomes one two-character delimiter.
		PREFIX_TREE.addAll(Arrays.asList("+", "-", "*", "/", "%", "(", ")", ",", ";", "=", "<", ">", "@", "|", ".",
				":", "!", "^", "~", "[", "]", "{", "}", "<>", "!=", "^=", "~=", "<=", ">=", "||", ":=", "=>", "**",
				"..", "<<", ">>"));
	}

	/**
	 * Characters after the first one of a nonquoted identifier.
	 */
	private static final CharChecker IDENTIFIER_CHECKER = new CharChecker() {

		@Override
		public boolean matches(char c) {
			return c == '_' || c == '$' || c == '#' || LETTER_OR_DIGIT_CHECKER.matches(c) || c >= 0x80;
		}
	};

	/**
	 * Numbers may end in 'f' or 'd' (BINARY_FLOAT, BINARY_DOUBLE). A suffix ends the literal.
	 */
	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {

		@Override
		protected NumericState nextStateForSuffix() {
			return NumericState.VALID_END;
		}

		@Override
		protected boolean isDigit(char nextChar) {
			return DIGIT_CHECKER.matches(nextChar);
		}

		@Override
		protected boolean isSuffix(char nextChar) {
			return nextChar == 'f' || nextChar == 'F' || nextChar == 'd' || nextChar == 'D';
		}
	};

	@Override
	protected NumericStateVerifier getNumericVerifier() {
		return NUMERIC_STATE_VERIFIER;
	}

	/**
	 * Order matters. Comments come before numbers, and numbers before delimiters, so "-5" and ".5"
	 * are literals. The q', N' and Nq' prefixes begin with letters, so string literals are tested
	 * before identifiers.
	 */
	@Override
	protected OracleSQLToken identifyNextToken(String query, int start) {
		if (isSingleLineComment(query, start)) return OracleSQLToken.SINGLE_LINE_COMMENT;
		if (isMultiLineComment(query, start)) return OracleSQLToken.MULTI_LINE_COMMENT;
		if (isNumericLiteral(query, start)) return OracleSQLToken.NUMERIC_LITERAL;
		if (alternativeQuoteStart(query, start) >= 0) return OracleSQLToken.ALTERNATIVE_QUOTED_STRING_LITERAL;
		if (isStringLiteral(query, start)) return OracleSQLToken.STRING_LITERAL;
		if (query.charAt(start) == '"') return OracleSQLToken.QUOTED_IDENTIFIER;
		if (LETTER_CHECKER.matches(query.charAt(start)) || query.charAt(start) >= 0x80) return OracleSQLToken.IDENTIFIER;

		switch (PREFIX_TREE.getLongestPrefixLength(query, start)) {
		case 1:
			return OracleSQLToken.LENGTH_ONE_DELIMITER;
		case 2:
			return OracleSQLToken.LENGTH_TWO_DELIMITER;
		default:
			return OracleSQLToken.UNKNOWN_TOKEN;
		}
	}

	@Override
	protected int verifyNextToken(OracleSQLToken nextToken, String query, int start) {
		switch (nextToken) {
		case LENGTH_ONE_DELIMITER: return start + 1;
		case LENGTH_TWO_DELIMITER: return start + 2;
		case SINGLE_LINE_COMMENT: return verifySingleLineComment(query, start);
		case MULTI_LINE_COMMENT: return verifyMultiLineComment(query, start);
		case STRING_LITERAL: return verifyStringLiteral(query, start);
		case ALTERNATIVE_QUOTED_STRING_LITERAL: return verifyAlternativeQuotedStringLiteral(query, start);
		case NUMERIC_LITERAL: return verifyNumericLiteral(query, start);
		case IDENTIFIER: return verifyIdentifier(query, start);
		case QUOTED_IDENTIFIER: return verifyQuotedIdentifier(query, start);
		// Unknown tokens fail at their start position.
		default: return start * -1;
		}
	}

	@Override
	protected boolean isComment(OracleSQLToken token, String query, int start) {
		if (token == OracleSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, start);
		} else if (token == OracleSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, start);
		}
		return false;
	}

	private static boolean isSingleLineComment(String query, int start) {
		return query.startsWith("--", start);
	}

	private static boolean isMultiLineComment(String query, int start) {
		return query.startsWith("/*", start);
	}

	/**
	 * The end index includes the line terminator. An unterminated comment runs to the end of the
	 * query.
	 */
	private static int verifySingleLineComment(String query, int start) {
		int queryLength = query.length();
		for (int i = start + 2; i < queryLength; ++i) {
			char c = query.charAt(i);
			if (c == '\n') {
				return i + 1;
			} else if (c == '\r') {
				++i;
				if (i < queryLength && query.charAt(i) == '\n') {
					++i;
				}
				return i;
			}
		}
		return queryLength;
	}

	/**
	 * Oracle rejects an unterminated comment, so it fails at the end of the query.
	 */
	private static int verifyMultiLineComment(String query, int start) {
		int foundIndex = query.indexOf("*/", start + 2);
		if (foundIndex >= 0) {
			return foundIndex + 2;
		}
		return query.length() * -1;
	}

	/**
	 * An optional sign, then an optional '.', then a required digit.
	 */
	private static boolean isNumericLiteral(String query, int start) {
		int queryLength = query.length();
		char c = query.charAt(start);
		if (c == '-' || c == '+') {
			if (++start >= queryLength) return false;
			c = query.charAt(start);
		}
		if (c == '.') {
			if (++start >= queryLength) return false;
			c = query.charAt(start);
		}
		return DIGIT_CHECKER.matches(c);
	}

	/**
	 * Assumes isNumericLiteral accepted this position, so the characters after a sign or '.'
	 * exist.
	 */
	private int verifyNumericLiteral(String query, int index) {
		char lastChar = query.charAt(index);
		if (lastChar == '+' || lastChar == '-') {
			lastChar = query.charAt(++index);
		}
		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if (lastChar == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			lastChar = query.charAt(++index);
		}
		if (!getNumericVerifier().isDigit(lastChar)) return index * -1;

		int nextIndex;
		int queryLength = query.length();
		while ((nextIndex = skipDigits(query, index, queryLength)) < queryLength) {
			state = getNumericVerifier().verifyNumericState(state, query.charAt(nextIndex));
			// The sign or first digit after the exponent marker is fed in as well.
			if (state == NumericStateVerifier.NumericState.EXPONENT && nextIndex + 1 < queryLength) {
				state = getNumericVerifier().verifyNumericState(state, query.charAt(++nextIndex));
			}
			if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && nextIndex + 1 < queryLength) {
				state = getNumericVerifier().verifyNumericState(state, query.charAt(++nextIndex));
			}
			if (state.isEnd()) break;
			index = nextIndex + 1;
		}
		if (!state.isComplete() && index < queryLength) {
			state = getNumericVerifier().verifyNumericState(state, query.charAt(index));
		}
		return state.isValid() ? nextIndex : nextIndex * -1;
	}

	/**
	 * A plain or national string literal: 'abc' or N'abc'.
	 */
	private static boolean isStringLiteral(String query, int start) {
		char c = query.charAt(start);
		if (c == 'N' || c == 'n') {
			return query.startsWith("'", start + 1);
		}
		return c == '\'';
	}

	/**
	 * A doubled quote is content: 'it''s' is one literal. Unterminated input returns the negated
	 * query length.
	 */
	private static int verifyStringLiteral(String query, int index) {
		if (query.charAt(index) != '\'') {
			++index;
		}
		int queryLength = query.length();
		for (++index; index < queryLength; ++index) {
			if (query.charAt(index) == '\'') {
				if (++index >= queryLength || query.charAt(index) != '\'') {
					return index;
				}
			}
		}
		return queryLength * -1;
	}

	/**
	 * @return the index of the quote delimiter character of q'X...X' or Nq'X...X', or -1 if no
	 * alternative quoting starts here
	 */
	private static int alternativeQuoteStart(String query, int start) {
		char c = query.charAt(start);
		if ((c == 'N' || c == 'n') && start + 1 < query.length()) {
			c = query.charAt(++start);
		}
		if ((c == 'q' || c == 'Q') && query.startsWith("'", start + 1) && start + 2 < query.length()) {
			char delimiter = query.charAt(start + 2);
			if (!Character.isWhitespace(delimiter) && delimiter != '\'') {
				return start + 2;
			}
		}
		return -1;
	}

	/**
	 * The literal ends at the closing delimiter followed by a quote. The brackets [ { < ( close
	 * with their partner, any other delimiter with itself.
	 */
	private static int verifyAlternativeQuotedStringLiteral(String query, int start) {
		int delimiterIndex = alternativeQuoteStart(query, start);
		char closing = query.charAt(delimiterIndex);
		switch (closing) {
		case '[': closing = ']'; break;
		case '{': closing = '}'; break;
		case '<': closing = '>'; break;
		case '(': closing = ')'; break;
		default: break;
		}
		int end = query.indexOf(new String(new char[] { closing, '\'' }), delimiterIndex + 1);
		if (end < 0) {
			return query.length() * -1;
		}
		return end + 2;
	}

	/**
	 * A '.' continues the name into another part, as in schema.table or t.*.
	 */
	private static int verifyIdentifier(String query, int index) {
		int queryLength = query.length();
		for (++index; index < queryLength; ++index) {
			if (!IDENTIFIER_CHECKER.matches(query.charAt(index))) {
				if (query.charAt(index) == '.' && !query.startsWith("..", index)) {
					return verifyMultiPartIdentifier(query, index + 1);
				}
				return index;
			}
		}
		return queryLength;
	}

	/**
	 * After a dot only '*', a quoted identifier or a plain identifier is accepted. Anything else
	 * fails at start.
	 */
	private static int verifyMultiPartIdentifier(String query, int start) {
		if (start < query.length()) {
			char c = query.charAt(start);
			if (c == '*') return start + 1;
			if (c == '"') return verifyQuotedIdentifier(query, start);
			if (LETTER_CHECKER.matches(c) || c >= 0x80) return verifyIdentifier(query, start);
		}
		return start * -1;
	}

	/**
	 * A quoted identifier may hold any character but the double quote, and no line break.
	 */
	private static int verifyQuotedIdentifier(String query, int start) {
		int queryLength = query.length();
		for (int index = start + 1; index < queryLength; ++index) {
			char c = query.charAt(index);
			if (c == '"') {
				++index;
				if (index < queryLength && query.charAt(index) == '.') {
					return verifyMultiPartIdentifier(query, index + 1);
				}
				return index;
			}
			if (c == '\n' || c == '\r' || c == '\0') {
				return index * -1;
			}
		}
		return queryLength * -1;
	}

	@Override
	protected OracleSQLToken getUnknownToken() {
		return OracleSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected OracleSQLToken getLengthOneDelimiterToken() {
		return OracleSQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.ORACLE;
	}
}
