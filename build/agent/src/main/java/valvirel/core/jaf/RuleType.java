package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

/**
 * The types of legacy rules, each held by one {@link RuleSet} (indexed by ordinal). Tainted types
 * hold {@link TaintedRule}s, whose taint sources are enabled while the rule set is active.
 */
@Inaccessible
public enum RuleType
{
	NETWORK_TCPTOSSL(Category.NETWORK, false),
	NETWORK_TLSUPGRADE(Category.NETWORK, false),
	XSS_HTML(Category.XSS, true),
	PATH_TRAVERSAL(Category.PATH, true),
	HEADER_SERVLET(Category.HEADER, false),
	DESERIAL_HARDEN(Category.DESERIAL, false);

	/**
	 * A cached copy of RuleType.values() to avoid returning cloned arrays.
	 */
	public static final RuleType[] CACHED_VALUES = RuleType.values();

	private final Category category;
	private final boolean tainted;

	private RuleType(final Category category, final boolean tainted)
	{
		this.category = category;
		this.tainted = tainted;
	}

	public Category getCategory()
	{
		return category;
	}

	/**
	 * @return true if the rules of this type act on tainted (untrusted) input
	 */
	public boolean isTainted()
	{
		return tainted;
	}
}
