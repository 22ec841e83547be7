package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

/**
 * Thrown to abort the request that triggered a protecting rule. The recompiled catch blocks of the
 * application rethrow it, so it reaches the servlet layer, which applies the action of the rule
 * that caused it.
 */
@Inaccessible
public class UncatchableThrowable extends Error
{
	private static final long serialVersionUID = 1L;

	private final transient ArmrActionableRule ruleCause;

	public UncatchableThrowable(final ArmrActionableRule ruleCause)
	{
		super("Blocked by rule " + ruleCause.getRuleName());
		this.ruleCause = ruleCause;
	}

	/**
	 * @return the rule whose action aborted the request
	 */
	public ArmrActionableRule getRuleCause()
	{
		return ruleCause;
	}
}
