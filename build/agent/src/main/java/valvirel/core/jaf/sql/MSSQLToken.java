package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Token kinds for MSSQL. Comments are SINGLE_LINE_COMMENT and MULTI_LINE_COMMENT only, and unknown
 * input is UNKNOWN_TOKEN only.
 */
@Inaccessible
enum MSSQLToken  implements Token {
	LENGTH_ONE_DELIMITER,
	LENGTH_TWO_DELIMITER,
	SINGLE_LINE_COMMENT,
	MULTI_LINE_COMMENT,
	STRING_LITERAL,
	NUMERIC_LITERAL,
	HEX_LITERAL,
	IDENTIFIER,
	SPECIAL_IDENTIFIER,
	MONEY,
	UNKNOWN_TOKEN;

	/**
	 * Returns true if this token is a comment token, false otherwise.
	 *
	 * @return true if this token is a comment token
	 */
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
		// Only numeric literals and plain identifiers count as unquoted; MONEY, HEX_LITERAL and
		// SPECIAL_IDENTIFIER do not.
		return (this == NUMERIC_LITERAL || this == IDENTIFIER);
	}
}
