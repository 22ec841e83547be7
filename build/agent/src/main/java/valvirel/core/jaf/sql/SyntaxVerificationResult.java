package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Outcome of verifying one tainted range of a query. Only VALID means the tainted text stayed
 * data; every other result means the tainted text changed the tokens of the query.
 */
@Inaccessible
enum SyntaxVerificationResult {
	/** The tainted text lies within tokens that keep it as data. */
	VALID,
	/** The query could not be lexed, e.g. the tainted text left a literal unterminated. */
	LEXICAL_ERROR,
	/** Two tainted syntax tokens follow each other: the input added SQL syntax. */
	SYNTAX_OVERFLOW,
	/** A tainted comment swallows the clean part of the query. */
	SYNTAX_UNDERFLOW;

	/**
	 * @return true if the tainted text did not mutate the query
	 */
	public boolean isSafe() {
		return this == VALID;
	}
}
