package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrRulePriority;

/**
 * Value of one path pattern in the lookup tree of {@link FilesystemRulesWithAPIProtect}: the rules
 * of that pattern, merged into one specification (at most one untainted and one tainted rule),
 * and the handler built for it on commit.
 */
final class FsApiNode<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
{
	ApipHandlerSpecification<T> spec;
	/**
	 * Set by FilesystemRulesWithAPIProtect.commit; null before.
	 */
	ApipOperationHandler<PAYLOAD> handler;

	private FsApiNode(final ApipHandlerSpecification<T> spec)
	{
		this.spec = spec;
	}

	/**
	 * Folds the rule into the node of a pattern. An ALLOW rule wins over the others of the same
	 * pattern; otherwise the most restrictive rule wins.
	 *
	 * @param node the current node of the pattern, or null if the pattern has no rule yet
	 * @return the node holding the new rule
	 */
	static <PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> FsApiNode<PAYLOAD, T> createOrUpdate(
			final FsApiNode<PAYLOAD, T> node, final T rule)
	{
		if (node == null)
			return new FsApiNode<PAYLOAD, T>(ApipHandlerSpecification.withRule(null, rule, ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE));

		node.spec = ApipHandlerSpecification.withRule(node.spec, rule, ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE);
		return node;
	}
}
