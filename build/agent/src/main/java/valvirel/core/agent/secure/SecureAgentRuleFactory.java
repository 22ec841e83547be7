/*
 * Creates the rule sets and rules this agent understands, keyed by RuleType. The two network types
 * get empty rule sets, while XSS, path traversal, header and deserialization each get their own
 * set and rule classes. Any other type makes either method throw IllegalArgumentException.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.jaf.deserial.DeserialRule;
import valvirel.core.jaf.deserial.DeserialRuleSet;
import valvirel.core.jaf.path.PathTraversalRule;
import valvirel.core.jaf.path.PathTraversalRuleSet;

@Inaccessible
public class SecureAgentRuleFactory extends RuleFactory
{
	/** {@inheritDoc} */
	@Override
	protected RuleSet createRuleSetImpl(RuleType type)
	{
		// Selection uses the exact type, so a type missing from this switch fails even if its
		// category would be accepted by createRuleImpl.
		switch (type)
		{
			case NETWORK_TCPTOSSL:
				return RuleSet.empty(RuleType.NETWORK_TCPTOSSL);
			case NETWORK_TLSUPGRADE:
				return RuleSet.empty(RuleType.NETWORK_TLSUPGRADE);
			case XSS_HTML:
				return new XSSHTMLRuleSet();
			case PATH_TRAVERSAL:
				return new PathTraversalRuleSet();
			case HEADER_SERVLET:
				return new HeaderRuleSet();
			case DESERIAL_HARDEN:
				return new DeserialRuleSet();
			default:
				throw new IllegalArgumentException("Unsupported RuleType: " + type);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Rule createRuleImpl(RuleType type, String patternString, Action action, Rule parent, ArmrActionableRule source)
			throws InvalidRuleException
	{
		// Selection uses the type's category rather than the type itself, so every RuleType in,
		// say, the XSS category yields an XSSHTMLRule. The error message still names the type.
		switch (type.getCategory())
		{
			case XSS:
				return new XSSHTMLRule(patternString, action, source);
			case PATH:
				return new PathTraversalRule(patternString, action, source);
			case HEADER:
				return new HeaderRule(patternString, action, source);
			case DESERIAL:
				return new DeserialRule(patternString, action, source);
			default:
				throw new IllegalArgumentException("Unsupported RuleType: " + type);
		}
	}
}
