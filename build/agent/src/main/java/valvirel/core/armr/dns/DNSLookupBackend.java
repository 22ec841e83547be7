package valvirel.core.armr.dns;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;

/**
 * Entry point used to ask whether a DNS lookup may proceed.
 */
@Inaccessible
public class DNSLookupBackend {

	public static DNSLookupBackend getBackend() {
		return new DNSLookupBackend();
	}

	private DNSLookupBackend() {
	}

	/**
	 * Checks the loaded DNS rules for the given host. If no DNS rules are loaded, the lookup is allowed.
	 * 
	 * @param host
	 *            DNS host
	 */
	public boolean isLookupAllowed(String host) {

		// When no DNS rule storage is registered, every lookup is allowed.
		ArmrDnsRuleStorage armrDnsRuleStorage = (ArmrDnsRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.DNS);

		if (armrDnsRuleStorage == null) {
			return true;
		} else {
			return armrDnsRuleStorage.checkAccess(host);
		}

	}

}
