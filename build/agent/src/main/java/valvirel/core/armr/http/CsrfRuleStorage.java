package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Stores the CSRF Same Origin rule and decides which uris it applies to and which source hosts
 * are always allowed.
 */
@Inaccessible
public final class CsrfRuleStorage extends ArmrRuleStorage<ArmrHttp> {

	private static final String PORT_DELIMITER = ":";

	private static final LogCategory LOG_CATEGORY = LogCategory.CSRF_SAME_ORIGIN;
	private static final boolean IS_DEBUG = DebugOptions.isDebug();

	private final HashSet<String> uris = new HashSet<>();
	private final UriPathWithWildcardLookupTable<ArmrHttp> urisWithWildcard =
			new UriPathWithWildcardLookupTable<>();
	private final HashSet<String> excludedUris = new HashSet<>();
	private final UriPathWithWildcardLookupTable<Object> excludedUrisWithWildcard =
			new UriPathWithWildcardLookupTable<>();

	private Set<String> alwaysAllowedHosts = Collections.emptySet();

	private boolean validateAllUris;

	private ArmrHttp csrfHttpRule;

	CsrfRuleStorage(ArmrLogger logger) {
		super(logger);
	}

	@Override
	public boolean addRule(ArmrHttp csrfHttpRule) {

		// Hosts are lowercased before validation and storage, so alwaysAllowedHosts only ever
		// holds lowercase entries.
		String[] hosts = HttpArmrRuleReader.getCSRFHosts(csrfHttpRule);
		StringUtils.toLowerCase(hosts);

		// All validation runs before any field is written, so a rejected rule leaves the storage
		// unchanged.
		if (!verify(csrfHttpRule, hosts)) {
			return false;
		}

		this.csrfHttpRule = csrfHttpRule;

		// Included uris must be added before excluded ones: a match-all exclude clears the
		// included sets and validateAllUris, and the reverse order would let included uris survive
		// it.
		addUris(csrfHttpRule);
		addExcludedUris(csrfHttpRule);

		// Replaces rather than merges, which is enough because only one rule is ever stored.
		alwaysAllowedHosts = new HashSet<>(Arrays.asList(hosts));


		if (IS_DEBUG) {
			VMLog.debug(LOG_CATEGORY,
					"Enabled CSRF Same Origin rule with action: " +
						csrfHttpRule.getAction().getActionType());
		}
		return true;
	}

	/**
	 * Check Armr rule for CSRF configuration validity.
	 *
	 * @param csrfHttpRule
	 * @param hosts
	 * @return {@code true} if the rule passed validation
	 */
	private boolean verify(ArmrHttp csrfHttpRule, String[] hosts) {
		//Only one rule with CSRF Same Origin configuration is allowed
		if (this.csrfHttpRule != null) {
			logger.logRuleLinkError(csrfHttpRule,
									"Rule duplicate, attempt to add an HTTP CSRF source origin " +
									"validation rule");
			return false;
		}

		// The first invalid host rejects the whole rule.
		for (String host : hosts) {
			if (!validateIPv4OrDomainWithOptionalPort(host)) {
				logger.logRuleLinkError(csrfHttpRule, Messages.RulesValidation.httpCsrfInvalidHost(host));
				return false;
			}
		}

		if (!validateUriPathWildcards(csrfHttpRule, HttpArmrRuleReader.getUris(csrfHttpRule))) {
			return false;
		}

		if (!validateUriPathWildcards(csrfHttpRule,
				getCsrfConfigurationOptionExcludeAsStrings(csrfHttpRule))) {
			return false;
		}
		return true;
	}

	/**
	 * Check if all provided {@code uriPaths} have valid uri path wildcards format or
	 * report rule error otherwise.
	 *
	 * @param csrfHttpRule
	 * @param uriPaths     an array of uri paths
	 * @return {@code true} on success
	 */
	private boolean validateUriPathWildcards(ArmrHttp csrfHttpRule, String[] uriPaths) {
		for (String uriPath : uriPaths) {
			if (!URIUtils.validateUriPathWildcards(uriPath)) {
				logger.logRuleLinkError(csrfHttpRule, Messages.RulesValidation.httpCsrfInvalidPath(uriPath));
				return false;
			}
		}
		return true;
	}

	private void addUris(ArmrHttp httpRule) {
		for (String uri : HttpArmrRuleReader.getUris(httpRule)) {
			final UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);
			// A rule with no uris arrives here as the single entry "", which also ends up meaning
			// all uris.
			if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
				// uri path contains only wildcard, it maches everything:
				validateAllUris = true;
			} else {
				String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);

				String uriTrimmed = lowercaseAndStripSlash(uriDecoded);
				// Paths that normalize to nothing, such as "/", match every uri.
				if ("".equals(uriTrimmed)) {
					validateAllUris = true;
				} else {
					if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
						uris.add(uriTrimmed);
					} else {
						urisWithWildcard.add(uriTrimmed, uriWildcardLocation, httpRule);
					}
				}
			}
		}
	}

	private String[] getCsrfConfigurationOptionExcludeAsStrings(ArmrHttp csrfHttpRule) {
		return ArmrRuleReader.toStringArray(getCsrfConfigurationOptionExclude(csrfHttpRule));
	}

	private ArmrList getCsrfConfigurationOptionExclude(ArmrHttp httpRule) {
		ArmrObjectIterator options =
				httpRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
		while (ArmrPrimitives.toJavaBoolean(options.hasNext())) {
			ArmrNamedValue namedValue = (ArmrNamedValue)options.next();
			// The first "exclude" option wins; a rule without one yields an empty list, so nothing
			// is excluded.
			if (ArmrHttpConstants.EXCLUDE_KEY.equals(namedValue.getName())) {
				return (ArmrList)namedValue.getArmrObject();
			}
		}
		return ArmrList.EMPTY;
	}

	private void addExcludedUris(ArmrHttp httpRule) {
		for (String excludedUri : getCsrfConfigurationOptionExcludeAsStrings(httpRule)) {
			final UriWildcardLocation uriWildcardLocation =
					URIUtils.findWildcardLocation(excludedUri);

			if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
				// uri path contains only wildcard, it matches everything:
				//so no URIs should be validated
				allUrisAreExluded();
			} else {
				String uriDecoded =
						URIUtils.extractUriPathWithoutWildcards(excludedUri, uriWildcardLocation);

				String uriTrimmed = lowercaseAndStripSlash(uriDecoded);
				if ("".equals(uriTrimmed)) {
					allUrisAreExluded();
				} else {
					if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
						excludedUris.add(uriTrimmed);
					} else {
						excludedUrisWithWildcard.add(uriTrimmed, uriWildcardLocation,
								UriPathWithWildcardLookupTable.IS_EXCLUDED);
					}
				}

			}
		}
	}

	/**
	 * After this, shouldValidateUri returns false for every uri, because no inclusion is left to
	 * match.
	 */
	private void allUrisAreExluded() {
		validateAllUris = false;
		uris.clear();
		urisWithWildcard.clear();
	}

	/**
	 * Validates IPv4 Address with optional port or a Domain name.
	 *
	 * @param host IPv4, Domain name, with optional port
	 * @return true if the <code>host</code> is either a valid IPv4 address/domain name, even with a
	 * port.
	 */
	static boolean validateIPv4OrDomainWithOptionalPort(String host) {
		// Accepts "host" or "host:port" with a single colon and an unsigned integer port.
		// Examples: "a.com:8080" passes; ":80", "a.com:" and "a:b:c" fail. This means IPv6
		// literals are rejected.
		final String hostOnly;
		if (host.contains(PORT_DELIMITER)) {
			if (host.startsWith(PORT_DELIMITER) || host.endsWith(PORT_DELIMITER)) {
				return false;
			}
			String[] parts = host.split(PORT_DELIMITER);
			if (parts.length > 2) {
				return false;
			}
			if (parts.length == 2 && !StringUtils.isUnsignedInteger(parts[1])) {
				return false;
			}
			hostOnly = parts[0];
		} else {
			hostOnly = host;
		}
		return NetworkUtils.isValidIPv4Address(hostOnly) ||
			   NetworkUtils.isValidDomainName(hostOnly);
	}

	/**
	 * @param uri
	 * @return <code>true</code> when uri identifies exactly or is matched by wildcard in a CSRF
	 * Same origin rule.
	 */
	public boolean shouldValidateUri(String uri) {
		// Exclusions are checked first, so a uri both included and excluded is not validated.
		String uriToCheck = lowercaseAndStripSlash(uri);
		//Rule does not apply to uris listed in excludedUris
		if (excludedUris.contains(uriToCheck) ||
			excludedUrisWithWildcard.match(uriToCheck) != null) {
			return false;
		}
		return validateAllUris || uris.contains(uriToCheck) ||
			   urisWithWildcard.match(uriToCheck) != null;
	}

	private static String lowercaseAndStripSlash(String uri) {
		// Both stored rule paths and request uris go through this, so they are compared in the
		// same form.
		return StringUtils.trimCharacter(uri.toLowerCase().trim(), '/');
	}

	/**
	 * @return allow-listed sources from CSRF Same Origin rule configuration
	 */
	Set<String> getHosts() {
		return alwaysAllowedHosts;
	}

	/**
	 * @return <true> if there is at least one host configured in a CSRF Same Origin rule
	 */
	public boolean hasAlwaysAllowedHosts() {
		return !alwaysAllowedHosts.isEmpty();
	}

	/**
	 * @return {@code true} if the action of the CSRF Same Origin rule is not
	 * {@link ArmrActionType#PROTECT}.
	 */
	public boolean isAllowed() {
		// Precondition: a rule must be stored (isEmpty() is false), otherwise csrfHttpRule is
		// null.
		return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
	}

	/**
	 * @param sourceOriginHeaderValue if source is allowed by CSRF protection rule
	 * @return true if host header value is in allowed hosts or under some included domain
	 */
	public boolean isAllowedHost(String sourceOriginHeaderValue) {
		// The exact match is case-sensitive against the lowercased stored hosts, so callers need
		// to pass a lowercase value.
		if (alwaysAllowedHosts.contains(sourceOriginHeaderValue)) {
			return true;
		}
		// Falls back to a domain check against each allowed host.
		for (String host : alwaysAllowedHosts) {
			if (DomainNameUtils.isUrlInDomain(sourceOriginHeaderValue, host)) {
				return true;
			}
		}
		if (IS_DEBUG) {
			VMLog.debug(LOG_CATEGORY, "Host header not in allowed hosts=" + sourceOriginHeaderValue);
		}

		return false;
	}

	/**
	 * Logs the {@link #csrfHttpRule} as a CEF event when logging is configured.
	 *
	 * @param reason  Log as reason
	 * @param origins Log as HTTP headers Origin values
	 * @param targets Log as HTTP headers target values
	 */
	public void logEvent(String reason, String[] origins, String[] targets) {
		if (ArmrRuleReader.shouldLog(csrfHttpRule)) {
			CefEvent event = logger.buildRuleExecutionEvent(csrfHttpRule, "CSRF Same Origin",
					CefEventLimits.isAboveLimit(csrfHttpRule));
			event.addExtension("reason", reason);
			// A null origins or targets array omits that extension, and empty values are dropped
			// from the joined list.
			if (origins != null) {
				event.addExtension("httpHeadersOrigin",
						StringUtils.joinNoEmptyValues(origins, ","));
			}
			if (targets != null) {
				event.addExtension("httpHeadersTarget",
						StringUtils.joinNoEmptyValues(targets, ","));
			}
			event.commit();
		}
	}

	/**
	 * @return {@code true} when there are no CSRF same origin rules added to the storage.
	 */
	@Override public boolean isEmpty() {
		return csrfHttpRule == null;
	}

	/**
	 * Clean all storage data and reset state
	 */
	void clearRules() {
		// Returns every field to its initial state so that verify() accepts a new rule.
		uris.clear();
		urisWithWildcard.clear();
		excludedUris.clear();
		excludedUrisWithWildcard.clear();
		alwaysAllowedHosts = Collections.emptySet();
		validateAllUris = false;
		csrfHttpRule = null;
	}
}
