/*
 * Holds at most one allow and one protect/detect XML external-entity rule, and answers which of
 * them applies to a parsed external reference, circular entity, reference count or expansion
 * length, with null meaning none. addRule checks each rule's uri and limit settings against its
 * action before storing it in the matching slot. The static helpers read a rule's settings and
 * substitute defaults when values are absent: a protect/detect rule without uris matches any URI,
 * and one without limits gets a limit of zero. log turns a matched rule into a CEF event, and the
 * static accessors reach the registered storage for this rule type.
 */
package valvirel.core.armr.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.java.ArmrPrimitives;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

public class MarshalRuleStorage extends ArmrBoundedRuleStorage<ArmrMarshal> {

    private static final String DTD_FILE_SUFFIX = ".dtd";
    /**
     * Limit a protect/detect rule gets when it sets none; since only positive counts are compared,
     * any reference or expansion then exceeds it.
     */
    private static final long ZERO = 0L;
    private static final String ANY_URI = URIUtils.ARMR_WILDCARD;
    /**
     * Limit an allow rule gets when it sets none; the lookups treat it as no limit, and the
     * message helpers print UNDEFINED_MESSAGE for it.
     */
    private static final int UNDEFINED_LIMIT = -1;
    private static final String FILE_PROTOCOL = "file";
    private static final Set<String> EMPTY_URI_SET = Collections.emptySet();
    /**
     * Returned by getConfiguredUris for a protect/detect rule that lists no uris, so that rule
     * matches any external URI that reaches the uri check.
     */
    private static final Set<String> ANY_URI_SET = Collections.singleton(ANY_URI);
    /**
     * Hosts that isSafeDomain matches, alone or as a parent domain; external sources on them get
     * no rule at all, before either rule's uris are consulted.
     */
    private static final Set<String> TRUSTED_DOMAINS = new HashSet<>(Arrays.asList("jboss.org", "bea.com", "sun.com", "apache.org", "oracle.com", "ibm.com",
            "microsoft.com", "redhat.com", "xml.org"));
    private static final String UNDEFINED_MESSAGE = "UNDEFINED";
    private static final String DEFAULT_MESSAGE = "An XML payload has been detected that requires attention";

    /**
     * The two slots filled by addRule, one per action group; a second rule for an occupied slot is
     * rejected.
     */
    private ArmrMarshal protectDetectXXERule;
    private ArmrMarshal allowXXERule;

    public MarshalRuleStorage(final ArmrLogger logger) {
        super(logger);
    }

    public boolean hasXXEConfiguration() {
        return hasProtectDetectXXERule() || hasAllowXXERule();
    }

    private boolean hasProtectDetectXXERule() {
        return (this.protectDetectXXERule != null);
    }

    private boolean hasAllowXXERule() {
        return (this.allowXXERule != null);
    }

    public ArmrMarshal getXXERuleForExternable(final Externable externable) {
        if (!hasAllowXXERule() && !hasProtectDetectXXERule()) {
            return null;
        }
        // Internal sources return null; only external ones are checked against uri lists.
        if (!externable.getSource().isExternal()) {
            return null;
        }

        String uriStr = externable.getSource().getUri();
        // Local .dtd files and hosts matched by isSafeDomain skip both rules, even a
        // protect/detect wildcard.
        if (isTrustableURI(uriStr)) {
            return null;
        }

        // The allow rule is consulted first, so a URI it lists wins over the protect/detect rule's
        // implicit wildcard; with no allow rule the helper returns an empty set and the check
        // falls through.
        Set<String> uris = getConfiguredUris(allowXXERule);
        if (uris.contains(ANY_URI) || uris.contains(uriStr)) {
            return allowXXERule;
        }

        uris = getConfiguredUris(protectDetectXXERule);
        if (uris.contains(ANY_URI) || uris.contains(uriStr)) {
            return protectDetectXXERule;
        }
        return null;
    }

    public ArmrMarshal getXXERuleForCircularEntity(final DTD dtd, final Entity entity) {
        if (!hasProtectDetectXXERule()) {
            return null;
        }
        // Circularity is decided by the DTD; this method only adds whether a protect/detect rule
        // exists.
        if (!dtd.isCircularEntity(entity)) {
            return null;
        }

        return protectDetectXXERule;
    }

    public ArmrMarshal getXXERuleForRefCount(final long actualReferenceCount) {
        if (!hasProtectDetectXXERule()) {
            return null;
        }
        if (actualReferenceCount <= ZERO) {
            return null;
        }

        long configRefLimit = getConfiguredReferenceLimit(protectDetectXXERule);
        // For example, with reference-limit 100 a count of 150 returns the rule and a count of 100
        // returns null; with no limit configured, the protect/detect default of zero makes any
        // positive count return it.
        if (configRefLimit > UNDEFINED_LIMIT && actualReferenceCount > configRefLimit) {
            return protectDetectXXERule;
        }
        return null;
    }

    public ArmrMarshal getXXERuleForExpansionLength(final long actualExpansionLength) {
        if (!hasProtectDetectXXERule()) {
            return null;
        }
        if (actualExpansionLength <= ZERO) {
            return null;
        }

        long configExpansionLimit = getConfiguredExpansionLimit(protectDetectXXERule);
        // Same comparison as for reference counts: with an expansion limit of 500, a length of 501
        // returns the rule and a length of 500 does not.
        if (configExpansionLimit > UNDEFINED_LIMIT && actualExpansionLength > configExpansionLimit) {
            return protectDetectXXERule;
        }
        return null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.MARSHAL;
    }

    @Override
    public void clear() {
        if (hasProtectDetectXXERule()) {
            // Clears the CEF event-limit state held for each stored rule before emptying its slot.
            CefEventLimits.clear(protectDetectXXERule);
            protectDetectXXERule = null;
        }
        if (hasAllowXXERule()) {
            CefEventLimits.clear(allowXXERule);
            allowXXERule = null;
        }
    }

    @Override
    public boolean commit() {
        if (hasProtectDetectXXERule()) {
            // Only logs the link of each stored rule; commit always reports success, even with no
            // rules.
            logger.logRuleLink(protectDetectXXERule);
        }
        if (hasAllowXXERule()) {
            logger.logRuleLink(allowXXERule);
        }

        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof MarshalRuleStorage)) {
            return false;
        }
        MarshalRuleStorage otherStorage = (MarshalRuleStorage) other;
        return ObjectsUtils.equals(protectDetectXXERule, otherStorage.protectDetectXXERule)
                && ObjectsUtils.equals(allowXXERule, otherStorage.allowXXERule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(protectDetectXXERule, allowXXERule);
    }

    @Override
    public boolean isEmpty() {
        return (this.protectDetectXXERule == null) && (this.allowXXERule == null);
    }

    @Override
    public boolean addRule(final ArmrMarshal rule) {
        ExternalXmlEntityConfig xxeConfig = rule.getExternalXmlEntityConfig();
        // Rules without external-entity settings are refused without logging.
        if (xxeConfig == null) {
            return false;
        }

        boolean isAllowAction = ArmrRuleReader.isAllowed(rule.getAction().getActionType());
        if (isAllowAction) {
            if (hasAllowXXERule()) {
                logger.logRuleLinkError(rule, "Rule duplicate, attempted to add another Marshal rule with an action of allow");
                return false;
            }
            // An allow rule must list uris, since an empty list would give it an empty match set
            // in getConfiguredUris.
            if (ArmrRuleReader.armrListSizeIsZero(xxeConfig.getUris())) {
                logger.logRuleLinkError(rule, "Rule misconfiguration, rule should define at least one 'uri' which is allowed");
                return false;
            }
            // Positive limits are refused on allow rules; the lookups only read limits from the
            // protect/detect rule, so they would have no effect.
            if (ArmrRuleReader.armrIntegerGreaterThanZero(xxeConfig.getReferenceLimit())
                    || ArmrRuleReader.armrIntegerGreaterThanZero(xxeConfig.getReferenceExpansionLimit())) {
                logger.logRuleLinkError(rule, "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow");
                return false;
            }

        } else {
            if (hasProtectDetectXXERule()) {
                logger.logRuleLinkError(rule, "Rule duplicate, attempted to add another Marshal rule with an action of protect/detect");
                return false;
            }
            // A protect/detect rule may not list uris; it covers external URIs through ANY_URI_SET
            // instead.
            if (ArmrRuleReader.armrListSizeGreaterThanZero(xxeConfig.getUris())) {
                logger.logRuleLinkError(rule, "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect");
                return false;
            }
        }

        if (ArmrRuleReader.armrListSizeGreaterThanOrEqualToZero(xxeConfig.getUris())
                || ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(xxeConfig.getReferenceLimit())
                || ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(xxeConfig.getReferenceExpansionLimit())) {
            // A rule whose action is neither allow nor protect/detect passes the checks above but
            // lands in no slot and returns false.
            if (ruleHasProtectOrDetectAction(rule)) {
                protectDetectXXERule = rule;
                return true;
            }
            if (isAllowAction) {
                allowXXERule = rule;
                return true;
            }
        }
        return false;
    }

    public void log(final ArmrMarshal xxeRule, final String reason, final String payload) {
        // Rules configured not to log produce no event.
        if (!ArmrRuleReader.shouldLog(xxeRule)) {
            return;
        }
        // CefEventLimits decides whether this rule has passed its event limit, and the builder
        // receives that flag along with the rule.
        CefEvent cefEvent = logger.buildRuleExecutionEvent(xxeRule, DEFAULT_MESSAGE, CefEventLimits.isAboveLimit(xxeRule));
        cefEvent.addExtension("reason", reason);
        cefEvent.addExtension("payload", payload);
        // extract local ip address and local port if we're inside a hook environment
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // Outside a servlet request there is no current event, and the local address and port are
        // left off.
        if (event != null) {
            cefEvent.addExtension("localIpAddress", ServletServiceEvent.getCurrentRequestLocalAddress(event));
            cefEvent.addExtension("localPort", ServletServiceEvent.getCurrentRequestLocalPort(event));
        }
        cefEvent.commit();
    }

    public static MarshalRuleStorage getRuleStorage() {
        // Casts whatever storage ArmrRules holds for MARSHAL; isExternalXmlEnabled treats a null
        // result as disabled.
        return (MarshalRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.MARSHAL);
    }

    public static boolean isExternalXmlEnabled() {
        MarshalRuleStorage ruleStorage = getRuleStorage();
        return (ruleStorage != null) && ruleStorage.hasXXEConfiguration();
    }

    private static Set<String> getConfiguredUris(final ArmrMarshal xxeRule) {
        if (xxeRule == null) {
            return EMPTY_URI_SET;
        }
        ArmrList uris = xxeRule.getExternalXmlEntityConfig().getUris();
        // With no uris, a protect/detect rule matches everything and any other rule matches
        // nothing.
        if(!ArmrRuleReader.armrListSizeGreaterThanZero(uris)) {
            return (ruleHasProtectOrDetectAction(xxeRule)) ? ANY_URI_SET : EMPTY_URI_SET;
        }

        Set<String> result = new HashSet<>();
        ArmrObjectIterator it = uris.getObjectIterator();
        // Listed uris are later compared as exact strings, so two spellings of one URI do not
        // match each other.
        while(it.hasNext() == ArmrBoolean.TRUE) {
            result.add(it.next().toString());
        }
        return result;
    }

    public static String getConfiguredRefLimitMessage(final ArmrMarshal xxeRule) {
        long refLimit = getConfiguredReferenceLimit(xxeRule);
        // An allow rule without a limit prints UNDEFINED_MESSAGE, while a protect/detect rule
        // without one prints 0.
        if (refLimit == UNDEFINED_LIMIT) {
            return UNDEFINED_MESSAGE;
        }
        return String.valueOf(refLimit);
    }

    public static String getConfiguredRefExpansionLimitMessage(final ArmrMarshal xxeRule) {
        long expansionLimit = getConfiguredExpansionLimit(xxeRule);
        if (expansionLimit == UNDEFINED_LIMIT) {
            return UNDEFINED_MESSAGE;
        }
        return String.valueOf(expansionLimit);
    }

    private static boolean ruleHasProtectOrDetectAction(final ArmrMarshal xxeRule) {
        if (xxeRule == null) {
            return false;
        }
        ArmrActionType actionType = xxeRule.getAction().getActionType();
        return ArmrActionType.PROTECT.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
    }

    private static long getConfiguredReferenceLimit(final ArmrMarshal xxeRule) {
        ArmrInteger referenceLimit = xxeRule.getExternalXmlEntityConfig().getReferenceLimit();
        // Limits that armrIntegerGreaterThanZero rejects fall back to a default chosen by action:
        // ZERO for protect/detect, UNDEFINED_LIMIT otherwise.
        if(!ArmrRuleReader.armrIntegerGreaterThanZero(referenceLimit)) {
            return (ruleHasProtectOrDetectAction(xxeRule)) ? ZERO : UNDEFINED_LIMIT;
        }
        return ArmrPrimitives.toJavaInt(referenceLimit);
    }

    private static long getConfiguredExpansionLimit(final ArmrMarshal xxeRule) {
        ArmrInteger referenceExpansionLimit = xxeRule.getExternalXmlEntityConfig().getReferenceExpansionLimit();
        if(!ArmrRuleReader.armrIntegerGreaterThanZero(referenceExpansionLimit)) {
            return (ruleHasProtectOrDetectAction(xxeRule)) ? ZERO : UNDEFINED_LIMIT;
        }
        return ArmrPrimitives.toJavaInt(referenceExpansionLimit);
    }

    private static boolean isTrustableURI(final String uriStr) {
        try {
            // URI.create throws on malformed input, and isSafeDomain throws when the URI has no
            // host; either way the catch makes the method return false.
            URI uri = URI.create(uriStr);
            return isDTDFile(uri) || isSafeDomain(uri);
        } catch (Throwable ignore) {
            // treat it as untrusted
        }
        return false;
    }

    static boolean isDTDFile(final URI uri) {
        String scheme = uri.getScheme();
        if (scheme != null && !FILE_PROTOCOL.equalsIgnoreCase(scheme)) {
            return false;
        }
        // A URI naming a host or authority is not a local file.
        if (uri.getAuthority() != null) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        return path.endsWith(DTD_FILE_SUFFIX);
    }

    private static boolean isSafeDomain(final URI uri) {
        return isSafeDomain(uri.getHost());
    }

    static boolean isSafeDomain(final String host) {
        for(String trustedDomain : TRUSTED_DOMAINS) {
            // match the domain itself or a subdomain of it, not any host that merely ends with the same letters
            if (host.equals(trustedDomain) || host.endsWith("." + trustedDomain)) {
                return true;
            }
        }
        return false;
    }
}
