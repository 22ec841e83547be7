package valvirel.core.armr.dns;

import renlera.api.dns.ArmrDns;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;

/**
 * The DNS rules of one lookup target (or of all targets) in {@link ArmrDnsRuleStorage}: their
 * merged specification, and the handler built for it on commit.
 */
final class ApipDnsRuleWrapper {

	/**
	 * Null until the first rule of the target is merged in.
	 */
	ApipHandlerSpecification<ArmrDns> specification;
	/**
	 * Set by ArmrDnsRuleStorage.commit; null before.
	 */
	ApipOperationHandler<String> dnsHandler;
}
