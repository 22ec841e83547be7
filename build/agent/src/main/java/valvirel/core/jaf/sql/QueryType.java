package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * The JDBC call that runs a query. Prepared statements may hold '?' placeholders, and callable
 * statements also the braces of the JDBC escape syntax.
 */
@Inaccessible
public enum QueryType {
	STATEMENT,
	PREPARED_STATEMENT,
	CALLABLE_STATEMENT
}
