package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

/**
 * Groups of legacy rule types. The rule factories build rules by category, and the environment
 * compiles the hooks of a category only when one of its rule types holds rules.
 */
@Inaccessible
public enum Category
{
	NETWORK,
	XSS,
	PATH,
	HEADER,
	DESERIAL
}
