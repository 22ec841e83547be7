package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Token kinds produced by PostgresSyntaxVerifier.
 */
@Inaccessible
enum PostgresSQLToken implements Token {
	LENGTH_ONE_DELIMITER,
	COMPOUND_DELIMITER,
	SINGLE_LINE_COMMENT,
	MULTI_LINE_COMMENT,
	SINGLE_QUOTED_STRING_LITERAL,
	DOLLAR_QUOTED_STRING_LITERAL,
	ESCAPED_STRING_LITERAL,
	UNICODE_LITERAL,
	HEX_LITERAL,
	BITSTRING_LITERAL,
	NUMERIC_LITERAL,
	IDENTIFIER,
	QUOTED_IDENTIFIER,
	UNKNOWN_TOKEN;

	@Override
	public boolean isComment() {
		return (this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT);
	}

	@Override
	public boolean isUnknownToken() {
		return (this == UNKNOWN_TOKEN);
	}

	@Override
	public boolean isUnquotedTokenType() {
		return (this == NUMERIC_LITERAL || this == IDENTIFIER);
	}
}
