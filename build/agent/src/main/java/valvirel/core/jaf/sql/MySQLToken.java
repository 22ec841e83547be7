package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Token kinds produced by MySQLSyntaxVerifier. The three delimiter kinds match the one-, two- and
 * three-character entries of its delimiter prefix tree.
 */
@Inaccessible
enum MySQLToken implements Token {
	LENGTH_ONE_DELIMITER,
	LENGTH_TWO_DELIMITER,
	LENGTH_THREE_DELIMITER,
	SINGLE_LINE_COMMENT,
	MULTI_LINE_COMMENT,
	STRING_LITERAL,
	NUMERIC_LITERAL,
	HEX_LITERAL,
	BIT_LITERAL,
	IDENTIFIER,
	QUOTED_IDENTIFIER,
	USER_DEFINED_VARIABLE,
	UNKNOWN_TOKEN;
	
	/**
	 * Returns true if this token is a comment token, false otherwise.
	 * @return true if this token is a comment token
	 */
	@Override
	public boolean isComment()
	{
		return (this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT);
	}

	@Override
	public boolean isUnknownToken() {
		return (this == UNKNOWN_TOKEN) ;
	}

	@Override
	public boolean isUnquotedTokenType() {
		// Hex and bit literals, quoted identifiers and user-defined variables are not unquoted
		// types; only numeric literals and plain identifiers are.
		return (this == NUMERIC_LITERAL || this == IDENTIFIER);
	}
}
