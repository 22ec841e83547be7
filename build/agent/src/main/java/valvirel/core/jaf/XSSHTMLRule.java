/*
 * Builds an XSS HTML rule from its parameter: a required URI path, which may contain wildcards,
 * and an optional config map whose only allowed keys are "safeinjectionenabled" and "source". The
 * path is split into a wildcard location and a wildcard-free path, and both are checked before the
 * map is read. Safe injection stays enabled unless the map sets it. Equality and hashing cover the
 * superclass state plus these three derived fields.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriWildcardLocation;

@Inaccessible
public class XSSHTMLRule extends TaintedRule {

	static final String XSS_SAFE_INJECTION_KEY = "safeinjectionenabled";
	private static final HashSet<String> VALID_MAP_VALUED_PARAMETERS = new HashSet<String>();
	static {
		VALID_MAP_VALUED_PARAMETERS.add(XSS_SAFE_INJECTION_KEY);
		VALID_MAP_VALUED_PARAMETERS.add("source");
	}

	private final UriWildcardLocation wildcardLocation;
	private final String uriPathWithWildcardsDecoded;
	private boolean safeInjectionEnabled = true;

	public XSSHTMLRule(final String configuredParameter, final Action action, final ArmrActionableRule armrRule) throws InvalidRuleException {
		super(configuredParameter, action, armrRule);

		final TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
		try {
			final String path = parser.getValue(ParameterType.SINGLE_VALUE);
			if(StringUtils.isBlank(path)) {
				throw new InvalidRuleParameterException(parameter);
			}

			if(!URIUtils.validateUriPathWildcards(path)) {
				throw new InvalidRuleExceptionLinkFailure("Illegal use of wildcards in parameter: " +
														  parameter);
			}

			// wildcardLocation must be assigned before the validation call below, which reads both
			// fields.
			wildcardLocation = URIUtils.findWildcardLocation(path);
			uriPathWithWildcardsDecoded = URIUtils.extractUriPathWithoutWildcards(path, wildcardLocation);
			validateUriPathWithWildcardsDecoded();

			final Map<String, String> paramMap = parser.getMap(ParameterType.CONFIG_MAP);
			validateConfigMap(paramMap);
			final String safeInjectionValue = paramMap.get(XSS_SAFE_INJECTION_KEY);
			// A missing key keeps the default of true; only an explicit value, converted by
			// StringUtils.toBoolean, changes it.
			if(safeInjectionValue != null) {
				safeInjectionEnabled = StringUtils.toBoolean(safeInjectionValue);
			}
		} catch (TaintedRuleParameterParser.MalformedDataException e) {
			throw new InvalidRuleParameterException(parameter, e);
		} catch (IllegalArgumentException e) {
			throw new InvalidRuleParameterException(parameter, e);
		}
	}

	public boolean isSafeInjectionEnabled() {
		return safeInjectionEnabled;
	}

	UriWildcardLocation getWildcardLocation() {
		return wildcardLocation;
	}

	String getUriPath() {
		return uriPathWithWildcardsDecoded;
	}

	private void validateConfigMap(Map<String, String> map) throws InvalidRuleParameterException {
		// A null or empty map passes; a single key outside VALID_MAP_VALUED_PARAMETERS, for
		// example "foo=1", rejects the whole parameter.
		if(map != null && map.size() > 0 && !VALID_MAP_VALUED_PARAMETERS.containsAll(map.keySet())) {
			throw new InvalidRuleParameterException(parameter);
		}
	}

	private void validateUriPathWithWildcardsDecoded() throws InvalidRuleParameterExceptionLinkFailure {
		// A wildcard-only rule skips both path checks below.
		if(UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
			return;
		}

		if(StringUtils.isBlank(uriPathWithWildcardsDecoded)) {
			throw new InvalidRuleParameterExceptionLinkFailure(parameter);
		}

		// When the wildcard is not a prefix, the path must also be a valid absolute URI path; a
		// prefix-wildcard path only needs to be non-blank.
		if(wildcardLocation.isNotPrefix() && !URIUtils.isValidAbsoluteURIPath(uriPathWithWildcardsDecoded)) {
			throw new InvalidRuleParameterExceptionLinkFailure(parameter);
		}
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(!(other instanceof XSSHTMLRule)) {
			return false;
		}

		XSSHTMLRule otherRule = (XSSHTMLRule)other;
		return super.equals(otherRule) &&
				ObjectsUtils.equals(safeInjectionEnabled, otherRule.safeInjectionEnabled) &&
				ObjectsUtils.equals(wildcardLocation, otherRule.wildcardLocation) &&
				ObjectsUtils.equals(uriPathWithWildcardsDecoded, otherRule.uriPathWithWildcardsDecoded);
	}

	@Override
	public int hashCode() {
		return ObjectsUtils.hash(super.hashCode(), safeInjectionEnabled, wildcardLocation, uriPathWithWildcardsDecoded);
	}
}
