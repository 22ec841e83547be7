/*
 * Converts parsed ARMR rules (marshal, file system, HTTP header, XSS and server-socket) into
 * legacy Rule objects and appends them to the caller's pending RuleSet array. Each public transfer
 * method picks the RuleSet slot for a RuleType. Its private translate method builds string
 * parameters such as "<key>;source=<a>,<b>" and passes them to RuleFactory together with the
 * action mapped by Action.fromArmrAction. Socket conversion is the only path that reports success,
 * returning a boolean and logging a link error when a configuration cannot be mapped. Everything
 * is static, and the only shared state is the logger.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrXss;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.URIUtils;

public class ArmrRuleToLegacyRule
{
	private static final ArmrLogger SECURITY_LOGGER = new ArmrLogger();

	private static RuleSet getRuleSet(final RuleSet[] rulesets, final RuleType ruleType)
	{
		// The array is indexed by RuleType ordinal, so it must hold one RuleSet per RuleType in
		// declaration order. A shorter array throws ArrayIndexOutOfBoundsException, and a null
		// slot fails when rules are added to it.
		return rulesets[ruleType.ordinal()];
	}


	private static void appendRuleSourcesToLegacyParameter(final ArmrDataInputsRule rule,
			final StringBuilder parameter) throws InvalidRuleException
	{
		// The prefix changes to a comma after the first input, which joins the sources. Inputs A
		// and B append ";source=A,B", and a rule with no data inputs appends nothing.
		String prefix = ";source=";
		final ArmrObjectIterator it = rule.getDataInputs().getObjectIterator();
		while (ArmrPrimitives.toJavaBoolean(it.hasNext()))
		{
			final ArmrInput input = (ArmrInput) it.next();
			parameter.append(prefix).append(armrToLegacySourceMapping(input));
			prefix = ",";
		}
	}


	private static String armrToLegacySourceMapping(final ArmrInput source) throws InvalidRuleException
	{
		// Only the database, deserialization and HTTP input names are accepted; any other input
		// throws, which aborts translation of the whole rule.
		if (ArmrGeneralConstants.DATABASE_KEY.equals(source.getName())
				|| ArmrGeneralConstants.DESERIALIZATION_KEY.equals(source.getName())
				|| ArmrGeneralConstants.HTTP_KEY.equals(source.getName()))
		{
			return source.getName().toString();
		}

		throw new InvalidRuleException("invalid armr source: " + source + " specified for sql rule parameter");
	}


	public static void transfer(final ArmrMarshal rule, final RuleSet[] pendingLegacyRuleSets)
			throws InvalidRuleException
	{
		getRuleSet(pendingLegacyRuleSets, RuleType.DESERIAL_HARDEN).addAll(translate(rule));
	}


	private static List<Rule> translate(final ArmrMarshal rule) throws InvalidRuleException
	{
		final ArrayList<String> parameters = new ArrayList<>();
		// Each enabled flag contributes one parameter, so a rule with both flags yields "system"
		// and "dos".
		if (rule.onRemoteCodeExecution() == ArmrBoolean.TRUE)
		{
			parameters.add("system");
		}
		if (rule.onDenialOfService() == ArmrBoolean.TRUE)
		{
			parameters.add("dos");
		}
		return RuleFactory.generateRulesFromParameters(RuleType.DESERIAL_HARDEN, parameters,
				Action.fromArmrAction(rule.getAction()), rule);
	}


	public static void transferPathTraversal(final ArmrFileSystem rule, final RuleSet[] pendingLegacyRuleSets)
			throws InvalidRuleException
	{
		getRuleSet(pendingLegacyRuleSets, RuleType.PATH_TRAVERSAL).addAll(translatePathTraversal(rule));
	}


	private static List<Rule> translatePathTraversal(final ArmrFileSystem rule) throws InvalidRuleException
	{
		final ArrayList<String> parameters = new ArrayList<>();
		final StringBuilder taintSources = new StringBuilder();
		// The source suffix is built once and appended to each enabled traversal flag, so both
		// parameters share the same sources.
		appendRuleSourcesToLegacyParameter(rule, taintSources);

		if (rule.onPathTraversalAbsolute() == ArmrBoolean.TRUE)
		{
			parameters.add(ArmrFileSystemConstants.ABSOLUTE_KEY.toString() + taintSources.toString());
		}
		if (rule.onPathTraversalRelative() == ArmrBoolean.TRUE)
		{
			parameters.add(ArmrFileSystemConstants.RELATIVE_KEY.toString() + taintSources.toString());
		}
		return RuleFactory.generateRulesFromParameters(RuleType.PATH_TRAVERSAL, parameters,
				Action.fromArmrAction(rule.getAction()), rule);
	}


	public static void transferSetHeaders(final ArmrHttp rule, final RuleSet[] pendingLegacyRuleSets)
			throws InvalidRuleException
	{
		getRuleSet(pendingLegacyRuleSets, RuleType.HEADER_SERVLET).addAll(translateSetHeaders(rule));
	}


	/**
	 * Builds header rules from "name=value" parameters.
	 */
	private static List<Rule> translateSetHeaders(final ArmrHttp rule) throws InvalidRuleException
	{
		final ArrayList<String> parameters = new ArrayList<>();
		// The cast throws ClassCastException if the rule's action does not carry an attribute.
		final ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) rule.getAction();

		// Only set-header actions that target the HTTP response are translated. Anything else
		// triggers a self-test failure when that check is enabled, and otherwise returns an empty
		// list so nothing is added.
		if (ArmrActionTarget.HTTP_RESPONSE.equals(actionWithAttribute.getTarget())
				&& ArmrActionAttribute.SET_HEADER.equals(actionWithAttribute.getAttribute()))
		{
			final ArmrList httpHeaders = actionWithAttribute.getConfigMap();
			final ArmrObjectIterator it = httpHeaders.getObjectIterator();
			while (ArmrPrimitives.toJavaBoolean(it.hasNext()))
			{
				final ArmrNamedValue header = (ArmrNamedValue) it.next();
				// Each configured header becomes one "name=value" parameter; a header X with value
				// Y gives "X=Y".
				final StringBuilder parameter = new StringBuilder(header.getName().toString());
				parameter.append("=").append(header.getArmrObject().toString());
				parameters.add(parameter.toString());
			}
			return RuleFactory.generateRulesFromParameters(RuleType.HEADER_SERVLET, parameters,
					Action.fromArmrAction(rule.getAction()), rule);
		}
		else
		{
			BuiltInSelfTest.ARMR.failIfEnabled("Unable to translate ArmrHttp rule to SetHeaders which is not for "
					+ "HTTP response");
			return Collections.emptyList();
		}
	}


	public static void transferXss(final ArmrHttp rule, final RuleSet[] pendingLegacyRuleSets)
			throws InvalidRuleException
	{
		getRuleSet(pendingLegacyRuleSets, RuleType.XSS_HTML).addAll(translateXss(rule));
	}


	/**
	 * Builds one XSS rule per URI (or a wildcard rule), plus non-logging allow rules for the excluded URIs.
	 */
	private static List<Rule> translateXss(final ArmrHttp rule) throws InvalidRuleException
	{
		final ArrayList<String> parameters = new ArrayList<>();
		final ArmrList uris = rule.getUriValues();
		// With no URIs, a single wildcard parameter covers every URI. Otherwise each URI gets its
		// own parameter. For example, URIs /a and /b with source S and strict policy give
		// "/a;source=S;safeinjectionenabled=false" and the same for /b.
		if (ArmrPrimitives.toJavaBoolean(uris.isEmpty()))
		{
			final StringBuilder parameter = new StringBuilder(URIUtils.ARMR_WILDCARD);
			appendRuleSourcesToLegacyParameter(rule, parameter);
			appendXssOptionsToLegacyParameter(rule.getXssConfiguration(), parameter);
			parameters.add(parameter.toString());
		}
		else
		{
			final ArmrObjectIterator it = uris.getObjectIterator();
			while (ArmrPrimitives.toJavaBoolean(it.hasNext()))
			{
				final StringBuilder parameter = new StringBuilder(it.next().toString());
				appendRuleSourcesToLegacyParameter(rule, parameter);
				appendXssOptionsToLegacyParameter(rule.getXssConfiguration(), parameter);
				parameters.add(parameter.toString());
			}
		}

		// The allow rules are appended to this list, so the list RuleFactory returns must accept
		// additions.
		final List<Rule> rules = RuleFactory.generateRulesFromParameters(RuleType.XSS_HTML, parameters,
				Action.fromArmrAction(rule.getAction()), rule);
		// add allow rules for the excluded URIs
		rules.addAll(generateXssWhitelistingRules(rule));

		return rules;
	}


	private static List<Rule> generateXssWhitelistingRules(final ArmrHttp httpRule) throws InvalidRuleException
	{
		// Defaults to an empty list when the XSS configuration has no exclude entry; the first
		// exclude entry found is used, and its value must be an ArmrList.
		ArmrList excludeList = ArmrList.EMPTY;
		final ArmrObjectIterator options = httpRule.getXssConfiguration().getConfigMap().getObjectIterator();
		while (ArmrPrimitives.toJavaBoolean(options.hasNext()))
		{
			final ArmrNamedValue namedValue = (ArmrNamedValue) options.next();
			if (ArmrHttpConstants.EXCLUDE_KEY.equals(namedValue.getName()))
			{
				excludeList = (ArmrList) namedValue.getArmrObject();
				break;
			}
		}
		if (ArmrPrimitives.toJavaBoolean(excludeList.isEmpty()))
		{
			return Collections.<Rule>emptyList();
		}
		final ArrayList<Rule> allowRules = new ArrayList<>(ArmrPrimitives.toJavaInt(excludeList.size()));

		// Each excluded URI becomes an ALLOW rule that keeps the source suffix but no XSS options.
		// Its logging flag is then cleared, so BaseRule.logEvent returns early and matches on
		// excluded URIs are not logged. The flag is cleared through a cast to XSSHTMLRule, which
		// requires RuleFactory to produce that type for XSS_HTML.
		for (final String excludedUri : ArmrRuleReader.toStringArray(excludeList))
		{
			final StringBuilder parameter = new StringBuilder(excludedUri);
			appendRuleSourcesToLegacyParameter(httpRule, parameter);
			allowRules.addAll(RuleFactory.generateRulesFromParameters(RuleType.XSS_HTML,
					Collections.singletonList(parameter.toString()), Action.ALLOW, httpRule));
		}

		// set the "must log" flag to false for the allow rules
		for (final Rule allowRule: allowRules)
		{
			((XSSHTMLRule) allowRule).shouldLog = false;
		}

		return allowRules;
	}


	/**
	 * Appends the XSS options to the legacy rule parameter.
	 */
	private static void appendXssOptionsToLegacyParameter(final ArmrXss xss, final StringBuilder parameter)
	{
		// Only a policy entry equal to the strict key adds "safeinjectionenabled=false", and the
		// break ensures it is appended at most once.
		final ArmrObjectIterator options = xss.getConfigMap().getObjectIterator();
		while (ArmrPrimitives.toJavaBoolean(options.hasNext()))
		{
			final ArmrNamedValue namedValue = (ArmrNamedValue) options.next();
			if (ArmrHttpConstants.POLICY_KEY.equals(namedValue.getName())
					&& ArmrHttpConstants.STRICT_KEY.equals(namedValue.getArmrObject()))
			{
				parameter.append(';');
				parameter.append("safeinjectionenabled").append('=').append(false);
				break;
			}
		}
	}


	/**
	 * Uses the same conditions as the socket transfer method: a server-socket accept whose
	 * attributed action targets the connection with SECURE or UPGRADE_TLS.
	 */
	public static boolean isTcpToSslOrTlsUpgrade(final ArmrSocket rule)
	{
		if (ArmrSocketConstants.ACCEPT_KEY.equals(rule.getSocketOperation().getOperationName())
				&& ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onServerSocket())
				&& rule.getAction() instanceof ArmrActionWithAttribute)
		{
			final ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) rule.getAction();
			if (ArmrActionTarget.CONNECTION.equals(actionWithAttribute.getTarget()))
			{
				final ArmrActionAttribute armrActionAttribute = actionWithAttribute.getAttribute();
				return ArmrActionAttribute.SECURE.equals(armrActionAttribute)
						|| ArmrActionAttribute.UPGRADE_TLS.equals(armrActionAttribute);
			}
		}

		return false;
	}


	/**
	 * Only server sockets based legacy rules are handled.
	 */
	public static boolean transfer(final ArmrSocket rule, final RuleSet[] pendingLegacyRuleSets)
			throws InvalidRuleException
	{
		// Returns true only when converted rules were added. A full-stacktrace setting, an
		// unsupported configuration, or a non-wildcard socket all return false after logging. The
		// attribute holds a single value, so at most one of the SECURE and UPGRADE_TLS branches
		// runs.
		final ArmrConstant operation = rule.getSocketOperation().getOperationName();
		RuleType legacyRuleType = null;
		List<Rule> convertedLegacyRules = Collections.<Rule>emptyList();

		if (ArmrSocketConstants.ACCEPT_KEY.equals(operation)
				&& ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onServerSocket())
				&& rule.getAction() instanceof ArmrActionWithAttribute)
		{
			final ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) rule.getAction();
			if (ArmrActionTarget.CONNECTION.equals(actionWithAttribute.getTarget()))
			{
				final ArmrActionAttribute armrActionAttribute = actionWithAttribute.getAttribute();

				if (ArmrActionAttribute.SECURE.equals(armrActionAttribute))
				{
					if (ArmrRuleReader.isStacktraceFull(rule))
					{
						SECURITY_LOGGER.logRuleLinkFailureActionStacktraceNotAllowed(rule);
						return false;
					}
					else
					{
						legacyRuleType = RuleType.NETWORK_TCPTOSSL;
						convertedLegacyRules = translateSocketConnection(rule, RuleType.NETWORK_TCPTOSSL);
					}
				}

				if (ArmrActionAttribute.UPGRADE_TLS.equals(armrActionAttribute))
				{
					if (ArmrRuleReader.isStacktraceFull(rule))
					{
						SECURITY_LOGGER.logRuleLinkFailureActionStacktraceNotAllowed(rule);
						return false;
					}
					else
					{
						legacyRuleType = RuleType.NETWORK_TLSUPGRADE;
						convertedLegacyRules = translateSocketConnection(rule, RuleType.NETWORK_TLSUPGRADE);
					}
				}
			}
		}

		// A null type means no branch matched. A set type with an empty list means
		// translateSocketConnection rejected the socket range and has already logged it, so no
		// second log is written.
		if (legacyRuleType == null)
		{
			SECURITY_LOGGER.logRuleLinkError(rule, "socket rule configuration not supported");
		}
		else if (!convertedLegacyRules.isEmpty())
		{
			getRuleSet(pendingLegacyRuleSets, legacyRuleType).addAll(convertedLegacyRules);
			return true;
		}

		return false;
	}


	private static List<Rule> translateSocketConnection(final ArmrSocket rule, final RuleType ruleType)
			throws InvalidRuleException
	{
		final ArmrString targetIpAddress = rule.getSocketOperation().getTargetIpAddress(ArmrSocketType.SERVER);
		final int fromPort = ArmrPrimitives.toJavaInt(rule.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER));
		final int toPort = ArmrPrimitives.toJavaInt(rule.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER));

		// Only the IPv4 wildcard address with from and to ports both 0 (all sockets) maps to the
		// fixed legacy parameter "server;sourceport=0".
		if (ArmrSocketConstants.IPV4_WILDCARD.equals(targetIpAddress)
				&& fromPort == 0
				&& toPort == 0)
		{
			return  RuleFactory.generateRulesFromParameter(ruleType, "server;sourceport=0", rule);
		}
		else
		{
			// only the "all sockets" configuration can be mapped to a legacy rule
			SECURITY_LOGGER.logRuleLinkError(rule, "TLS upgrade feature can only be enabled for all sockets");
			return Collections.<Rule>emptyList();
		}
	}
}
