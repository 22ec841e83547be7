package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * A kind of SQL token produced by a vendor lexer. SQLSyntaxVerifier asks each token kind only
 * whether it is a comment, the unknown token, or an unquoted type (a number or plain identifier
 * that tainted text next to it would extend).
 */
@Inaccessible
public interface Token {

	/**
	 * @return true if this token is a comment token
	 */
	boolean isComment();

	/**
	 * @return true if this is the token returned when no token could be identified
	 */
	boolean isUnknownToken();

	/**
	 * @return true if text touching this token without a separator becomes part of it
	 */
	boolean isUnquotedTokenType();
}
