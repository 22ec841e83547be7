package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Token kinds produced by OracleSQLSyntaxVerifier.
 */
@Inaccessible
enum OracleSQLToken implements Token {
	LENGTH_ONE_DELIMITER,
	LENGTH_TWO_DELIMITER,
	SINGLE_LINE_COMMENT,
	MULTI_LINE_COMMENT,
	STRING_LITERAL,
	ALTERNATIVE_QUOTED_STRING_LITERAL,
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
