/*
 * Creates one OperationHandler per rule, caches it, and tracks which known rules received a
 * handler. register only records a rule. summonHandler also records it, then returns the cached
 * handler or creates and caches a new one, so each rule maps to a single handler instance.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;

public final class OperationHandlerMaker<R extends ArmrActionableRule, P>
{
	private final ArmrLogger logger;
	private final CefPayloadHandler<R, P> cefPayloadHandler;
	private final Set<R> knownRules = new HashSet<>();
	private final Map<R, OperationHandler<P>> handlersForRules = new HashMap<>();

	public OperationHandlerMaker(final ArmrLogger logger,
			final CefPayloadHandler<R, P> cefPayloadHandler)
	{
		this.logger = logger;
		this.cefPayloadHandler = cefPayloadHandler;
	}

	public void register(final R rule)
	{
		this.knownRules.add(rule);
	}

	public Collection<R> getKnownRules()
	{
		// Returns the internal set itself, not a copy.
		return this.knownRules;
	}

	public OperationHandler<P> summonHandler(final R rule)
	{
		// Registering here guarantees that every used rule is also a known rule.
		this.register(rule);
		final OperationHandler<P> existingHandler = this.handlersForRules.get(rule);
		if (existingHandler != null)
			return existingHandler;

		final OperationHandler<P> newHandler = OperationHandler.createHandler(rule, this.logger, this.cefPayloadHandler);
		this.handlersForRules.put(rule, newHandler);
		return newHandler;
	}

	public RuleUsageReport<R> createReport()
	{
		// Known rules that were never summoned are reported as unused: with A, B and C registered
		// and only A summoned, used is {A} and unused is {B, C}.
		final Set<R> unusedRules = new HashSet<>(this.knownRules);
		final Set<R> usedRules = new HashSet<>(this.handlersForRules.keySet());
		unusedRules.removeAll(usedRules);
		return new RuleUsageReport<R>(usedRules, unusedRules, this.logger);
	}
}
