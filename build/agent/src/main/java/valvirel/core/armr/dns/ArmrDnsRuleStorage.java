/*
 * Holds DNS lookup rules keyed by lowercase hostname, plus one catch-all group for rules that
 * apply to all targets, and answers whether a lookup may proceed. addRule validates each rule and
 * folds it into its group's handler specification; commit turns every specification into a handler
 * through the shared maker, builds the usage report, and then drops the maker. checkAccess reads
 * the handlers that only commit assigns. A lookup tries the exact host, then a fixed allow set,
 * then each parent domain, then the catch-all, and allows anything none of these match.
 */
package valvirel.core.armr.dns;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.DataInputsArmrRuleReader;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.config.ControllerModeChecker;
import valvirel.core.config.Flag;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;

import sun.net.dns.ResolverConfiguration;

public class ArmrDnsRuleStorage extends ArmrBoundedRuleStorage<ArmrDns> {

	
	/**
	 * isParameterValid requires the length to be strictly below this, so 252 characters is the
	 * longest name accepted.
	 */
	private static final int MAX_ALLOWED_LENGTH = 253;

	/**
	 * Loopback spellings that the constructor puts in the allow set; isParameterValid accepts the
	 * IPv6 form only by exact match.
	 */
	private static enum LocalhostLabel {
		LOCALHOST("localhost"),
		LOCALHOST_IP("127.0.0.1"),
		LOCALHOST_IPV6("0:0:0:0:0:0:0:1");

		private final String label;
		/**
		 * Built from the constants so the constructor can add all three labels in one call.
		 */
		static String[] ALL_LABELS = {LOCALHOST.label, LOCALHOST_IP.label, LOCALHOST_IPV6.label}; 

		private LocalhostLabel (String label) {
			this.label = label;
		}
	}

	/**
	 * Gives events from DNS handlers a default message about the lookup and a hostname extension
	 * carrying the looked-up name.
	 */
	private static final CefPayloadHandler<ArmrDns, String> DNS_CEF_HANDLER = new CefPayloadHandler<ArmrDns, String>() {
		@Override
		public String getDefaultMessage(ArmrDns rule, String payload) {
			return Messages.Dns.lookupOf(payload);
		}

		@Override
		public void addPayloadExtensions(CefEvent event, String payload) {
			event.addExtension("hostname", payload);
		}
	};

	/**
	 * Accepts a nonempty name under MAX_ALLOWED_LENGTH that is not the bare wildcard and is either
	 * the IPv6 loopback, a domain name or an IPv4 address per NetworkUtils; a null argument
	 * throws.
	 */
	static boolean isParameterValid(String parameter) {
		return parameter.length() != 0
				&& parameter.length() < MAX_ALLOWED_LENGTH
				&& !(parameter.equals("*"))
				&& (parameter.equals(LocalhostLabel.LOCALHOST_IPV6.label) || NetworkUtils.isValidDomainName(parameter) || NetworkUtils.isValidIPv4Address(parameter));
	}

	/**
	 * Hosts that checkAccess allows before trying suffix or catch-all rules; an exact-host rule
	 * for the same name still takes precedence.
	 */
	private final HashSet<String> alwaysAllowedLookupHosts = new HashSet<>();
	/**
	 * Keyed by the trimmed, lowercased target; checkAccess also looks up parent domains here, so a
	 * rule for example.com also governs a.example.com.
	 */
	private final Map<String, ApipDnsRuleWrapper> apipRules = new HashMap<>();
	/**
	 * Created on the first all-target rule; stays null when there is none, and checkAccess then
	 * skips it.
	 */
	private ApipDnsRuleWrapper apipWildcard;
	/**
	 * Every accepted rule; isEmpty, equals and hashCode depend only on this set.
	 */
	private final Set<ArmrDns> allRules = new HashSet<>();
	/**
	 * addRule registers rules with it and commit builds handlers from it, then sets it to null.
	 */
	private ApipOperationHandlerMaker<String, ArmrDns> builder;
	private ApipRuleUsageAndTaintReport<ArmrDns> compilationReport;
	
	/**
	 * Fills the allow set before any rule arrives: the system resolver's name servers, the three
	 * loopback labels and any controller hosts taken from flags.
	 */
	public ArmrDnsRuleStorage(ArmrLogger logger) {
		super(logger);
		alwaysAllowedLookupHosts.addAll(getAlwaysAllowedDNSServers()); 
		alwaysAllowedLookupHosts.addAll(Arrays.asList(LocalhostLabel.ALL_LABELS));
		alwaysAllowedLookupHosts.addAll(getMcHosts());
		builder = new ApipOperationHandlerMaker<>(TaintOperationHandler.IDENTITY_EXTRACTOR, logger,
				DNS_CEF_HANDLER);
	}


	@Override
	public boolean addRule(ArmrDns rule) {
		// A rule that DataInputsArmrRuleReader reports as tainted cannot carry an ALLOW action; it
		// is logged and rejected.
		if (DataInputsArmrRuleReader.isTainted(rule) && rule.getAction().getActionType() == ArmrActionType.ALLOW) {
			logger.logRuleLinkError(rule, "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.");
			return false;
		}

		
		// All-target rules skip hostname validation and merge into the single catch-all group.
		if (ArmrPrimitives.toJavaBoolean(rule.onAllTargets())) {
			if (apipWildcard == null) {
				apipWildcard = new ApipDnsRuleWrapper();
			}
			allRules.add(rule);
			builder.register(rule);
			// Each rule is folded into the group's accumulated specification, ordered by action
			// and severity.
			apipWildcard.specification = ApipHandlerSpecification.withRule(apipWildcard.specification, rule,
					ArmrRulePriority.ACTION_AND_SEVERITY);
			return true;
		}
		// Stored in the same case as checkAccess uses for its lookup key: " Example.COM " becomes
		// "example.com".
		String hostname = rule.getLookupTarget().toString().trim().toLowerCase();
		// Any colon means an IPv6 target, so even the IPv6 loopback label is rejected here.
		if (hostname.contains(":")) {
			logger.logRuleLinkError(rule, "IPv6 addresses are not supported yet in ARMR DNS rules");
			return false;
		}
		if (!isParameterValid(hostname)) {
			logger.logRuleLinkError(rule, Messages.RulesValidation.invalidDnsLookupHostname(hostname));
			return false;
		}
		// Rules naming the same host share one wrapper and one compiled handler.
		ApipDnsRuleWrapper wrapper = apipRules.get(hostname);
		if (wrapper == null) {
			wrapper = new ApipDnsRuleWrapper();
			apipRules.put(hostname, wrapper);
		}
		allRules.add(rule);
		builder.register(rule);
		wrapper.specification = ApipHandlerSpecification.withRule(wrapper.specification, rule,
				ArmrRulePriority.ACTION_AND_SEVERITY);
		return true;
	}

    /**
     * Returns true if access to the host is allowed.
     * Returns false if access should be denied
     *
     * @param hostname - the host DNS is trying to resolve 
     */
	public boolean checkAccess(String hostname) {
		// With no accepted rules every lookup is allowed without touching any handler.
		if (isEmpty()) {
			return true;
		}
		if (hostname == null || hostname.length() == 0) {
			return true;
		}
		String originalHostName = hostname;
		hostname = StringUtils.trimSuffixCharacter(originalHostName, '.');
		hostname = hostname.toLowerCase();
		// An exact-host rule is checked before the allow set, so it can deny a name that would
		// otherwise pass.
		ApipDnsRuleWrapper specificWrapper = apipRules.get(hostname);
		if (specificWrapper != null) {
			return specificWrapper.dnsHandler.checkAccess(originalHostName);
		}
		if (alwaysAllowedLookupHosts.contains(hostname)) {
			return true;
		}
		// Tries parent domains nearest first: for "a.b.example.com" it tries "b.example.com", then
		// "example.com", then "com", stopping at the first group with rules.
		for (String hostSuffix = getDnsSuffix(hostname); hostSuffix != null; hostSuffix = getDnsSuffix(hostSuffix)) {
			ApipDnsRuleWrapper suffixWrapper = apipRules.get(hostSuffix);
			if (suffixWrapper != null) {
				return suffixWrapper.dnsHandler.checkAccess(originalHostName);
			}
		}
		// The catch-all group only applies when neither the exact host nor any parent domain has
		// rules.
		if (apipWildcard != null) {
			return apipWildcard.dnsHandler.checkAccess(originalHostName);
		}
		return true;
	}

	@Override
	public void clear() {
		// Resets only the report and the rule set; isEmpty then returns true, so checkAccess
		// allows everything.
		compilationReport.clear();
		allRules.clear();
	}

	@Override
	public boolean commit() {
		if (apipWildcard != null) {
			compile(apipWildcard);
		}
		for (ApipDnsRuleWrapper wrapper : apipRules.values()) {
			compile(wrapper);
		}
		compilationReport = builder.createReport();
		compilationReport.commit();
		builder = null;
		return true;
	}

	private void compile(ApipDnsRuleWrapper apipWrapper) {
		apipWrapper.dnsHandler = builder.summonHandler(apipWrapper.specification);
	}

	/**
	 * Cuts through the first dot: "a.example.com" gives "example.com", and "com" gives null, which
	 * ends the loop in checkAccess.
	 */
	private String getDnsSuffix(String hostname) {
		int dotIdx = hostname.indexOf('.');
		return dotIdx < 0 ? null:hostname.substring(dotIdx+1);
	}

	/**
	 * Name servers from the system resolver configuration, added to the allow set so lookups of
	 * these addresses are allowed.
	 */
	private List<String> getAlwaysAllowedDNSServers() {
		return ResolverConfiguration.open().nameservers();
	}

	/**
	 * Returns hosts only when the controller-present flag is true: the controller host if the user
	 * set it, and the Elasticsearch host if the user set it outside portal mode, both lowercased
	 * to match checkAccess keys.
	 */
	private Set<String> getMcHosts() {
		if (Flag.getBoolean("oceanic.ControllerPresent")) {
			HashSet<String> hosts = new HashSet<>(2);
			if (Flag.isSpecifiedByUser("oceanic.ControllerHost")) {
				hosts.add(Flag.getValueLowerCase("oceanic.ControllerHost"));
			}
			if (!ControllerModeChecker.isPortal() && Flag.isSpecifiedByUser("oceanic.ElasticsearchHost")) {
				hosts.add(Flag.getValueLowerCase("oceanic.ElasticsearchHost"));
			}
			return hosts;
		} else {
			return Collections.emptySet();
		}
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.DNS;
	}

	@Override
	public boolean isEmpty() {
		return allRules.isEmpty();
	}
	
	/**
	 * Two storages are equal when they hold equal rule sets, regardless of compiled state.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ArmrDnsRuleStorage)) {
			return false;
		}
		ArmrDnsRuleStorage otherArmrDnsRuleStorage = (ArmrDnsRuleStorage) other;
		return ObjectsUtils.equals(this.allRules, otherArmrDnsRuleStorage.allRules);
	}
	
	@Override
	public int hashCode() {
		return allRules.hashCode();
	}

}
