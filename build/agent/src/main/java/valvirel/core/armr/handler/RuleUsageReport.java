package valvirel.core.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.Set;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEventLimits;

/**
 * Holds the used and unused rule sets exactly as passed in, with no copy. Callers must not mutate
 * them afterwards.
 */
public final class RuleUsageReport<R extends ArmrRule>
{
	private final Set<R> usedRules;
	private final Set<R> unusedRules;
	private final ArmrLogger logger;

	/**
	 * This class reports about used and unused rules after a number of rules have been handled by a {@link OperationHandlerMaker}.
	 * @param usedRules A set of rules that have been used in returned operation handlers by the maker.
	 * @param unusedRules A set of rules that haven't been used by the maker.
	 * @param logger A logger to log events for the used or unused rules, as appropriate.
	 */
	public RuleUsageReport(final Set<R> usedRules, final Set<R> unusedRules, final ArmrLogger logger)
	{
		this.usedRules = usedRules;
		this.unusedRules = unusedRules;
		this.logger = logger;
	}

	public Set<R> getUsedRules()
	{
		return this.usedRules;
	}
	
	public Set<R> getUnusedRules()
	{
		return this.unusedRules;
	}

	public void logLinkedRules()
	{
		for (final R rule : this.usedRules)
			this.logger.logRuleLink(rule);
	}

	public void logUnlinkedRules(final String reason)
	{
		for (final R rule : this.unusedRules)
			this.logger.logRuleLinkSkipped(rule, reason);
	}

	public void logUnlinkedRules()
	{
		// Default reason used when rules are left unlinked.
		this.logUnlinkedRules("other rule(s) has priority");
	}

	/**
	 * Logs linked rules first, then unlinked ones.
	 */
	public void commit()
	{
		this.logLinkedRules();
		this.logUnlinkedRules();
	}

	/**
	 * Used rules get their CEF event limits cleared and are logged as unlinked and then unloaded.
	 */
	public void clearLinkedRules()
	{
		for (final R rule : this.usedRules)
		{
			CefEventLimits.clear(rule);
			this.logger.logRuleUnlink(rule);
			this.logger.logRuleUnload(rule);
		}
	}

	public void clearUnlinkedRules()
	{
		// Unused rules were never linked, so they are only logged as unloaded.
		for (final R rule : this.unusedRules)
			this.logger.logRuleUnload(rule);
	}

	public void clear()
	{
		this.clearLinkedRules();
		this.clearUnlinkedRules();
	}
}
