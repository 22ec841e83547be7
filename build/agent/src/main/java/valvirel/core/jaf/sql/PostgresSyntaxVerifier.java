/*
 * Splits a PostgreSQL query string into tokens one position at a time. identifyNextToken picks the
 * kind of token that starts at a position by testing candidates in a fixed order. verifyNextToken
 * then scans to that token's end and returns the exclusive end index, or a negated index when the
 * token is malformed. The scanners are static helpers that share only the constant character
 * tables, and several reuse each other: quoted identifiers and U& literals go through the
 * single-quote scanner, and multi-part names recurse between the identifier scanners.
 */
package valvirel.core.jaf.sql;

class PostgresSyntaxVerifier extends SQLSyntaxVerifier<PostgresSQLToken> {
	
	private static final char[] DELIMITER_CHARS;
	private static final char[] OPERATOR_CHARS;
	/**
	 * When any of these characters is in an operator run, a trailing '+' or '-' stays in the
	 * operator; otherwise it is split off. So "=-1" yields the delimiter "=" followed by the
	 * numeric literal "-1", while "@-" stays one operator.
	 */
	private static final char[] ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS;
	
	static {
		// Operator and punctuation characters. A run of operator characters may form a multi-character operator.
		DELIMITER_CHARS = new char[] { '~', '!', '@', '#', '%', '^', '&', '|', '`', '?', '+', '-', '*', '/', '<', '>', 
			'=', '(', ')', '[', ']', '{', '}', ',', ':', ';' };
		
		// Only these may continue a multi-character operator. Brackets, commas and ';' stand alone.
		OPERATOR_CHARS = new char[] { '~', '!', '@', '#', '%', '^', '&', '|', '`', '?', '+', '-', '*', '/', '<', '>', 
			'=', ':' };
		
		ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS = new char[] { '~', '!', '@', '#', '%', '^', '&', '|', '`', '?' };
	}
	
	/**
	 * Every token kind other than the two comment kinds gives false; regionMatches gives false
	 * rather than throwing when the position is too close to the end.
	 */
	@Override
	protected boolean isComment(PostgresSQLToken taintedToken, String query, int taintedEndExclusive) {
		if (taintedToken == PostgresSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, taintedEndExclusive);
		} else if (taintedToken == PostgresSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, taintedEndExclusive);
		} else {
			return false;
		}
	}
	
	@Override
	protected PostgresSQLToken getUnknownToken() {
		return PostgresSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected PostgresSQLToken identifyNextToken(String query, int start) {
		// Reserved tokens
		if (isSingleLineComment(query, start)) return PostgresSQLToken.SINGLE_LINE_COMMENT;
		if (isMultiLineComment(query, start)) return PostgresSQLToken.MULTI_LINE_COMMENT;
		
		// Literals
		if (isNumericLiteral(query, start)) return PostgresSQLToken.NUMERIC_LITERAL;
		if (isDollarQuotedStringLiteral(query, start)) return PostgresSQLToken.DOLLAR_QUOTED_STRING_LITERAL;
		if (isSingleQuotedStringLiteral(query, start)) return PostgresSQLToken.SINGLE_QUOTED_STRING_LITERAL;
		
		if (isEscapedStringLiteral(query, start)) return PostgresSQLToken.ESCAPED_STRING_LITERAL;
		if (isUnicodeLiteral(query, start)) return PostgresSQLToken.UNICODE_LITERAL;
		if (isHexadecimalLiteral(query, start)) return PostgresSQLToken.HEX_LITERAL;
		if (isBitStringLiteral(query, start)) return PostgresSQLToken.BITSTRING_LITERAL;
		
		// Identifiers
		if (isQuotedIdentifier(query, start)) return PostgresSQLToken.QUOTED_IDENTIFIER;
		if (isIdentifier(query, start)) return PostgresSQLToken.IDENTIFIER;
		
		// Characters outside every table, such as a space, fall through to UNKNOWN_TOKEN.
		if (containsDelimiterFromRange(query, start, DELIMITER_CHARS)) {
			if (isCompoundDelimiter(query, start)) {
				return PostgresSQLToken.COMPOUND_DELIMITER;
			} else {
				return PostgresSQLToken.LENGTH_ONE_DELIMITER;
			}
		}
		
		return PostgresSQLToken.UNKNOWN_TOKEN;
	}

	/**
	 * Looks at up to three characters. Three operator characters always form a compound. Two form
	 * one unless the second is '+' or '-' with no allowed character before it: "<=" is a compound,
	 * "*-" is not.
	 */
	private static boolean isCompoundDelimiter(String query, int index) {
		if (!containsDelimiterFromRange(query, index, OPERATOR_CHARS)) return false;
		boolean allowedEndingPlusMinus = false;
		int delimiterCount;
		
		// Counts at most three characters and stops early at the end of the query or at a
		// character that cannot continue the operator.
		for (delimiterCount = 0; delimiterCount < 3 && index + delimiterCount < query.length(); ++delimiterCount) {
			if (containsDelimiterFromRange(query, index + delimiterCount, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
				allowedEndingPlusMinus = true;
			} else if (!continuesOperator(query, index + delimiterCount)) {
				break;
			}
		}
		
		// delimiterCount is at least 1 here, because the first character is an operator character
		// and identifyNextToken has already ruled out a comment there, so this reads the last
		// counted character.
		char lastDelimiter = query.charAt(Math.min(index + delimiterCount - 1, query.length()));
		// A lone "<" counts 1 and is not a compound; "?-" counts 2, but '?' sets the flag, so its
		// trailing '-' is kept and it is one.
		return delimiterCount > 2 || (delimiterCount == 2 && (allowedEndingPlusMinus || (lastDelimiter != '+' && lastDelimiter != '-')));
	}

	/**
	 * Whether the character at index may be part of a multi-character operator: an operator
	 * character that does not start a comment, so "=--x" ends the operator before the "--".
	 */
	private static boolean continuesOperator(String query, int index) {
		return containsDelimiterFromRange(query, index, OPERATOR_CHARS)
				&& !isSingleLineComment(query, index) && !isMultiLineComment(query, index);
	}

	/**
	 * Reads charAt(index) with no bounds check, so callers must keep index below the query length.
	 */
	private static boolean containsDelimiterFromRange(String query, int index, char[] matchingChars) {
		char readChar = query.charAt(index);
		
		for (char delimiterChar : matchingChars) {
			if (readChar == delimiterChar) return true;
		}
		
		return false;
	}

	/**
	 * Consumes every following operator character up to a comment start, then gives back a trailing '+' or '-' when no
	 * allowed character was seen. In "<>-1" the token ends before the '-'.
	 */
	private static int verifyCompoundDelimiter(String query, int index) {
		boolean allowedEndingPlusMinus = false;
		
		for (; index < query.length(); ++index) {
			if (containsDelimiterFromRange(query, index, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
				allowedEndingPlusMinus = true;
			} else if (!continuesOperator(query, index)) {
				// The first character is an operator that cannot stop the loop, so a stop happens
				// at start + 1 or later and index - 1 stays inside the token.
				boolean isTerminatingPlusMinus = query.charAt(index - 1) == '+' || query.charAt(index - 1) == '-';
				// In "<=-1" the run stops at '1' and gives back the '-', leaving "<="; in "@-1"
				// the '@' set the flag, so the token is "@-".
				return !allowedEndingPlusMinus && isTerminatingPlusMinus ? index - 1 : index;
			}
		}
		
		// A run reaching the end of the query ends the token there, with no '+' or '-' given back.
		return query.length();
	}

	/**
	 * Returns the exclusive end index of the token that begins at start; a negative value marks a
	 * malformed token and holds the negated position where scanning failed. Kinds without a
	 * scanner, such as UNKNOWN_TOKEN, fail at start.
	 */
	@Override
	protected int verifyNextToken(PostgresSQLToken nextToken, String query, int start) {
		switch(nextToken) {
		case LENGTH_ONE_DELIMITER: return start + 1;
		case COMPOUND_DELIMITER: return verifyCompoundDelimiter(query, start);
		case SINGLE_LINE_COMMENT: return verifySingleLineComment(query, start);
		case MULTI_LINE_COMMENT: return verifyMultiLineComment(query, start);
		case DOLLAR_QUOTED_STRING_LITERAL: return verifyDollarQuotedStringLiteral(query, start);
		case SINGLE_QUOTED_STRING_LITERAL: return verifySingleQuotedStringLiteral(query, start);
		case ESCAPED_STRING_LITERAL: return verifyEscapedStringLiteral(query, start);
		case UNICODE_LITERAL: return verifyUnicodeLiteral(query, start);
		case HEX_LITERAL: return verifyHexadecimalLiteral(query, start);
		case BITSTRING_LITERAL: return verifyBitStringLiteral(query, start);
		case NUMERIC_LITERAL: return verifyNumericLiteral(query, start);
		case IDENTIFIER: return verifyIdentifier(query, start);
		case QUOTED_IDENTIFIER: return verifyQuotedIdentifier(query, start);
		default: return start * -1;
		}
	}
	
	
	
	private static boolean isSingleLineComment(String query, int start) {
		return query.regionMatches(start, "--", 0, 2);
	}
	
	private static boolean isMultiLineComment(String query, int start) {
		return query.regionMatches(start, "/*", 0, 2);
	}
	
	private static int verifySingleLineComment(String query, int index) {
		int queryLength = query.length();
		// Skips the two dashes; the token then runs through the first line terminator, which is
		// included before its end index.
		index += 2;
		
		for (; index < queryLength; ++index) {
			int skippedLineTerminatorIndex = skipLineTerminatingSequence(query, index);
			// skipLineTerminatingSequence returns the same index for an ordinary character, so a
			// different value means a terminator was consumed.
			if (skippedLineTerminatorIndex != index) return skippedLineTerminatorIndex;
		}
		
		return queryLength;
	}
	
	/**
	 * Returns the index after a "\n", "\r" or "\r\n" at index, taking "\r\n" as one terminator, or
	 * index itself when none starts there.
	 */
	private static int skipLineTerminatingSequence(String query, int index) {
		char c = query.charAt(index);
		
		if (c == '\n') {
			return ++index;
		} else if (c == '\r') {
			++index;
			
			if (index < query.length() && query.charAt(index) == '\n') {
				return ++index;
			}
			
			return index;
		} else {
			return index;
		}
	}
	
	private static int verifyMultiLineComment(String query, int start) {
		int foundIndex = query.indexOf("*/", start + 2);
		
		if (foundIndex >= 0) {
			return foundIndex + 2;
		}
		
		return query.length();
	}
	
	/**
	 * An optional sign, then an optional '.', must be followed by a digit: "-.5" and "+7" qualify,
	 * while "-x" and a lone "." do not.
	 */
	private static boolean isNumericLiteral(String query, int start) {
		char c = query.charAt(start);
		int queryLength = query.length();
		
		if (c == '-' || c == '+') {
			if (++start >= queryLength) return false;
			c = query.charAt(start);
		}
		
		if (c == '.') {
			if (++start >= queryLength) return false;
			c = query.charAt(start);
		}
		
		return Character.isDigit(c);
	}
	
	/**
	 * Digits are checked with DIGIT_CHECKER, no character counts as a type suffix, and reaching
	 * the suffix state raises IllegalStateException.
	 */
	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {
		@Override
		protected NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state");
		}
		
		@Override
		protected boolean isDigit(char nextChar) {
			return DIGIT_CHECKER.matches(nextChar);
		}
		
		@Override
		protected boolean isSuffix(char nextChar) {
			// Postgres does not allow type suffixes
			return false;
		}
	};

	@Override
	protected NumericStateVerifier getNumericVerifier() {
		return NUMERIC_STATE_VERIFIER;
	}
	
	/**
	 * Relies on isNumericLiteral having matched at index, which keeps the reads after the sign and
	 * the '.' inside the query.
	 */
	private int verifyNumericLiteral(String query, int index) {
		char lastChar = query.charAt(index);
		if (lastChar == '+' || lastChar == '-') {
			lastChar = query.charAt(++index);
		}
		
		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		
		// A leading '.' starts the state machine in DECIMAL, so ".5" is read as a fraction.
		if (lastChar == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			lastChar = query.charAt(++index);
		}
		
		// A sign or '.' not followed by a digit fails with the negated index of that character.
		if (!getNumericVerifier().isDigit(lastChar)) return index * -1;
		
		// Iterate through (potential) digits until the state reaches an end
		int nextIndex;
		int queryLength = query.length();
		// Each pass feeds the character at the position skipDigits returns to the state machine.
		// After an exponent character, the next character, an optional sign or a digit, is fed at
		// once.
		while ((nextIndex = skipDigits(query, index, queryLength)) < queryLength) {
			state = getNumericVerifier().verifyNumericState(state, query.charAt(nextIndex));
			
			if (state == NumericStateVerifier.NumericState.EXPONENT && nextIndex + 1 < queryLength) {
				// Account for exponent symbol and (optional) sign
				state = getNumericVerifier().verifyNumericState(state, query.charAt(++nextIndex));
			}
			
			// Break if state is complete
			if (state.isEnd()) break;
			
			index = nextIndex + 1;
		}
		
		if (!state.isComplete()) {
			// Completes state in the case where the loop exits early from runout
			if (index < queryLength) {
				state = getNumericVerifier().verifyNumericState(state, query.charAt(index));
			}
		}
		
		// nextIndex, where scanning stopped, is the exclusive end; an invalid final state negates
		// it.
		return state.isValid() ? nextIndex : nextIndex * -1;
	}
	
	private static boolean isSingleQuotedStringLiteral(String query, int index) {
		return query.charAt(index) == '\'';
	}
	
	/**
	 * Also scans double-quoted identifiers and the quoted part of U& literals, because the
	 * terminal is whatever character sits at index.
	 */
	private static int verifySingleQuotedStringLiteral(String query, int index) {
		int queryLength = query.length();
		char terminalChar = query.charAt(index++);
		
		for (; index < queryLength; ++index) {
			char c = query.charAt(index);
			
			if (c == terminalChar) {
				// A doubled terminal character is an escaped one
				if (++index >= queryLength || query.charAt(index) != terminalChar) {
					// Returns the index just after the closing quote: for "'it''s'" the pair is
					// skipped as content, and the result is 7, the query length.
					return index;
				}
			}
		}
		
		// An unclosed literal fails with the negated query length.
		return queryLength * -1;
	}
	
	private static boolean isDollarQuotedStringLiteral(String query, int index) {
		if (query.charAt(index) != '$') return false;
		// A digit after '$' rules out a dollar quote, so "$1" is left to isIdentifier, which
		// accepts a leading '$'.
		if (index + 1 < query.length() && DIGIT_CHECKER.matches(query.charAt(index + 1))) return false;
		char c;
		
		// The tag runs to the next '$' and may not hold whitespace; "$$" has an empty tag, and
		// with no closing '$' the text is not a dollar quote.
		for (++index; index < query.length() && (c = query.charAt(index)) != '$'; ++index) {
			if (WHITESPACE_CHECKER.matches(c)) return false;
		}
		
		return index != query.length();
	}
	
	private static int verifyDollarQuotedStringLiteral(String query, int index) {
		int startDollarTagIndex = index;
		int endDollarTagIndex = query.indexOf('$', index + 1);
		// Counts the characters between the two dollars: 0 for "$$", 2 for "$ab$".
		int tagSize = endDollarTagIndex - 1 - startDollarTagIndex;
		
		for (index = endDollarTagIndex + 1; index < query.length(); ++index) {
			index = query.indexOf('$', index);
			if (index == -1) break;
			
			if (tagSize == 0) {
				// Escape terminal: $$
				int endDollarIndex = index + 1;
				if (endDollarIndex < query.length() && query.charAt(endDollarIndex) == '$') {
					return endDollarIndex + 1;
				}
			} else {
				// Escape terminal: $abc$...$abc$
				int endDollarIndex = index + tagSize + 1;
				// Compares the opening tag with the text at this '$': in "$ab$x$ab$" the '$' at 5
				// matches "$ab$", and the token ends at 9. regionMatches gives false if the tag
				// would run past the end, and a mismatch moves on to the next '$'.
				if (query.regionMatches(startDollarTagIndex, query, index, endDollarIndex + 1 - index)) {
					return endDollarIndex + 1;
				}
			}
		}
		
		// No closing tag fails with the negated query length.
		return query.length() * -1;
	}
	
	private static boolean isEscapedStringLiteral(String query, int index) {
		return query.startsWith("E'", index) || query.startsWith("e'", index);
	}
	
	/**
	 * index + 2 skips the E'. A backslash escapes the next character and a doubled quote is content.
	 */
	private static int verifyEscapedStringLiteral(String query, int index) {
		int queryLength = query.length();
		index += 2;
		
		for (; index < queryLength; ++index) {
			char c = query.charAt(index);
			
			if (c == '\\') {
				// A backslash escapes the next character
				++index;
			} else if (c == '\'') {
				// A doubled quote is an escaped one
				if (++index >= queryLength || query.charAt(index) != '\'') {
					return index;
				}
			}
		}
		// Unterminated input fails with the negated query length.
		index = queryLength * -1;
		
		return index;
	}
	
	private static boolean isUnicodeLiteral(String query, int index) {
		return query.startsWith("U&'", index) || query.startsWith("u&'", index);
	}
	
	/**
	 * index + 2 is the quote after "U&", so the body follows the quote-doubling rule, and
	 * backslashes are ordinary characters.
	 */
	private static int verifyUnicodeLiteral(String query, int index) {
		return verifySingleQuotedStringLiteral(query, index + 2);
	}
	
	private static boolean isHexadecimalLiteral(String query, int index) {
		return query.startsWith("X'", index) || query.startsWith("x'", index);
	}
	
	private static int verifyHexadecimalLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, HEX_CHECKER);
	}
	
	private static boolean isBitStringLiteral(String query, int index) {
		return query.startsWith("B'", index) || query.startsWith("b'", index);
	}
	
	private static int verifyBitStringLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, BINARY_CHECKER);
	}
	
	/**
	 * Skips the two-character prefix; each character up to the closing quote must pass checker,
	 * and the first that does not fails with its negated index.
	 */
	private static int verifyPrefixedStringLiteral(String query, int index, CharChecker checker) {
		index += 2;
		
		for (; index < query.length(); ++index) {
			if (query.charAt(index) == '\'') break;
			
			// A line terminator is stepped over before the next character is checked.
			index = skipLineTerminatingSequence(query, index);
			if (index >= query.length()) break;
			char c = query.charAt(index);
			
			if (!checker.matches(c)) return index * -1;
		}
		
		// Reaching the end without a closing quote fails with the negated length.
		return index < query.length() ? index + 1 : index * -1;
	}
	
	private static boolean isQuotedIdentifier(String query, int start) {
		return query.charAt(start) == '"';
	}
	
	private static boolean isIdentifier(String query, int index) {
		char c = query.charAt(index);
		
		return			
				isUnicodeIdentifier(query, index) || Character.isLetter(c) || c == '_' || c == '$';
	}
	
	private static boolean isUnicodeIdentifier(String query, int index) {
		return query.startsWith("U&\"", index) || query.startsWith("u&\"", index);
	}
	
	private static boolean isMultiPartIdentifier(String query, int index) {
		return index < query.length() && query.charAt(index) == '.';
	}
	
	private static int verifyIdentifier(String query, int index) {
		int queryLength = query.length();
		++index;
		
		while (index < queryLength) {
			// When U&" begins at index - 1, the quoted part from index + 1 is scanned with '"' as
			// the terminal, so U&"a""b" continues past its closing quote.
			if (isUnicodeIdentifier(query, index - 1)) {
				index = verifySingleQuotedStringLiteral(query, index + 1);
				if (index < 0) return index;
			} else {
				char c = query.charAt(index);
				
				// Letters, digits, '$', '_' and any character from 0x80 up continue the name.
				boolean isValidAscii = c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c);
				boolean isValidUnicode = c >= 0x80;
				
				if (isValidAscii || isValidUnicode) {
					++index;
					continue;
				}
			}
			
			// The first other character ends the name unless it is '.', which starts a further
			// part: "s.t" returns 3.
			if (isMultiPartIdentifier(query, index)) return verifyMultiPartIdentifier(query, index + 1);
			else return index;
		}
		
		return queryLength;
	}
	
	/**
	 * After a '.', accepts '*', a quoted identifier or a plain one. "t.*" ends after the '*'; "t."
	 * and "t.1" fail with -2, the negated index after the dot.
	 */
	private static int verifyMultiPartIdentifier(String query, int start) {
		if (start < query.length()) {
			if (query.charAt(start) == '*') return start + 1;
			
			if (isQuotedIdentifier(query, start)) return verifyQuotedIdentifier(query, start);
			if (isIdentifier(query, start)) return verifyIdentifier(query, start);
		}
		
		return start * -1;
	}
	
	private static int verifyQuotedIdentifier(String query, int index) {
		// '"' is the terminal here, so a doubled "" is part of the name; an unclosed name fails
		// with the negated query length.
		index = verifySingleQuotedStringLiteral(query, index);
		
		if (index < 0) return query.length() * -1;
		// A '.' after the closing quote continues with the next part, as in "s".t.
		if (index >= query.length() || !isMultiPartIdentifier(query, index)) return index;
		return verifyMultiPartIdentifier(query, index + 1);
	}

	@Override
	protected PostgresSQLToken getLengthOneDelimiterToken() {
		return PostgresSQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.POSTGRES;
	}
}
