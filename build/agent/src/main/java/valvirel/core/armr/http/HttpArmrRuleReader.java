/*
 * Static helpers that read uris, input-validation targets and type, CSRF hosts and the action type
 * from an ArmrHttp rule, as plain strings or flags, for the HTTP rule storages.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import valvirel.core.armr.ArmrRuleReader;

/**
 * Read HTTP Armr Rule data
 */
final class HttpArmrRuleReader {

	/**
	 * A rule with no uri values is read as listing the single empty uri, which the storages treat
	 * as covering every uri.
	 */
	private static final String[] ALL_URIS_ARRAY = {""};

	static String[] getUris(ArmrHttp rule) {
		String[] uris = ArmrRuleReader.toStringArray(rule.getUriValues());
		return uris.length == 0 ? ALL_URIS_ARRAY : uris;
	}

	static String[] getTargetNames(ArmrHttp rule) {
		return ArmrRuleReader.toStringArray(rule.getInputValidation().getTargets());
	}

	static String getValidationType(ArmrHttp httpRule) {
		return httpRule.getInputValidation().getType().toString();
	}

	/**
	 * Hosts are read from the named value under HOSTS_KEY in the CSRF configuration map and turned
	 * into strings.
	 */
	static String[] getCSRFHosts(ArmrHttp httpRule) {
		final ArmrList configMap = httpRule.getCsrfConfiguration().getConfigMap();
		final ArmrList hosts = (ArmrList) ArmrInterpreterUtils
				.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY, configMap);
		return ArmrRuleReader.toStringArray(hosts);
	}

	public static boolean isProtectAction(ArmrHttp rule) {
		return rule.getAction().getActionType() == ArmrActionType.PROTECT;
	}
}
