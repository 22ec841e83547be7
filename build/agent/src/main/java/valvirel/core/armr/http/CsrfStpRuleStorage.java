/*
 * Holds the one CSRF STP rule and turns its configuration options into fields that request
 * handling queries: the HTTP methods to protect, the uri paths exempt from token checks, the token
 * name, whether the token is shared and whether the X-Requested-With header is checked. addRule
 * lets the superclass store the rule, then parseCsrfConfiguration walks the option map and fills
 * the fields. An InvalidRuleException from a bad path or token name makes addRule call clearRules,
 * which drops the rule and resets every field. The query methods therefore reflect the last
 * successful addRule, or the defaults after clearRules.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumSet;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.utils.MimeTypes;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

@Inaccessible
public class CsrfStpRuleStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    /**
     * Token name used when the rule has no token-name option, and the value clearRules restores;
     * at 13 characters it passes the length check in validateTokenName.
     */
    public static final String DEFAULT_CSRF_TOKEN_NAME = "_X-CSRF-TOKEN";

    /**
     * Every entry maps to the IS_EXCLUDED marker, so a lookup result only tells whether a path
     * matched; add returning false marks a repeated path.
     */
    private final UriPathWithWildcardLookupTable<Object> excludedUriPaths =
            new UriPathWithWildcardLookupTable<>();

    private static enum TokenType {SHARED, UNIQUE}

    /**
     * Starts empty and receives only methods whose resolved value reports isSupported, so a rule
     * without a method option protects no method.
     */
    private final EnumSet<CSRFHttpMethod> methods = EnumSet.noneOf(CSRFHttpMethod.class);
    /**
     * Changes only when token-type is exactly "shared" or "unique"; any other value leaves the
     * current setting.
     */
    private TokenType tokenType = TokenType.UNIQUE;
    private String tokenName = DEFAULT_CSRF_TOKEN_NAME;
    /**
     * Turned off only by the ajax value "no-validate"; any other ajax value keeps header
     * validation on.
     */
    private boolean validateXRequestedWithHeader = true;

    /**
     * The length bounds are inclusive: a 4-character name is rejected, while names of 5 to 20
     * characters pass.
     */
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 20;

    protected CsrfStpRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        // The superclass rejects a second rule. If parsing fails, the storage is cleared so that
        // isEmpty() reports no rule.
        boolean ruleAdded = super.addRule(rule);
        // Returning here leaves the fields parsed from the already stored rule untouched.
        if (!ruleAdded) return false;
        try {
            parseCsrfConfiguration();
            return true;
        } catch (InvalidRuleException ire) {
            logger.logRuleLinkError(rule, ire.getMessage());
            clearRules();
            return false;
        }
    }

    /**
     * Drops the rule and returns every option parsed from it to its default, so that a failed
     * parse or a cleared storage keeps nothing of the rule.
     */
    @Override
    public void clearRules() {
        super.clearRules();
        excludedUriPaths.clear();
        methods.clear();
        tokenType = TokenType.UNIQUE;
        tokenName = DEFAULT_CSRF_TOKEN_NAME;
        validateXRequestedWithHeader = true;
    }

    /**
     * The name must first fit the length bounds, then survive URL encoding unchanged. URLEncoder
     * keeps letters, digits, '.', '-', '*' and '_', so "my_token" passes, but "my token" becomes
     * "my+token" and is rejected. UTF-8 is always available on the Java platform, so the catch
     * branch is not expected to run.
     */
    private void validateTokenName() throws InvalidRuleException {
        if (tokenName.length() < MIN_LENGTH || tokenName.length() > MAX_LENGTH) {
            throw new InvalidRuleException("The user-defined CSRF token name of " + tokenName
                    + " needs to be between " + MIN_LENGTH + " to " + MAX_LENGTH + " characters long.");
        }

        try {
            String encodedParameter = URLEncoder.encode(tokenName, "UTF-8");
            if (!encodedParameter.equals(tokenName)) {
                throw new InvalidRuleException("The user-defined CSRF token name of " + tokenName + " is not URL safe. " +
                        "Please only use URL safe characters for the CSRF token name.");
            }
        } catch (UnsupportedEncodingException ignore) {
        }
    }

    /**
     * Steps run in a fixed order: check the wildcard syntax, locate the wildcard, strip it,
     * validate the literal remainder as a uri path, then store it. Paths are stored as given, with
     * no lowercasing or slash trimming.
     */
    private void addToExcludedPaths(String path) throws InvalidRuleException {
        if (!URIUtils.validateUriPathWildcards(path)) {
            throw new InvalidRuleException("Illegal use of wildcards in parameter: " + path);
        }
        final UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(path);

        String uriPathWithWildcardsDecoded =
                URIUtils.extractUriPathWithoutWildcards(path, wildcardLocation);

        if (!URIUtils.isValidURIPath(uriPathWithWildcardsDecoded)) {
            throw new InvalidRuleException("invalid URI '" + path + "' for whitelist config");
        }

        // A path already in the table, with the same literal part, is reported as a duplicate
        // instead of being silently kept once.
        if (!excludedUriPaths.add(uriPathWithWildcardsDecoded, wildcardLocation,
                UriPathWithWildcardLookupTable.IS_EXCLUDED)) {
            throw new InvalidRuleException("parameter '" + path +
                    "' is defined more than once");
        }
    }

    /**
     * Option names are compared exactly. An exception leaves the loop at once, so later options
     * are not parsed. Unknown names or values fail only when the built-in self test is enabled and
     * are otherwise skipped. Repeated exclude or method options add to the earlier ones, while
     * repeated token-type, token-name or ajax options overwrite them.
     */
    private void parseCsrfConfiguration() throws InvalidRuleException {
        ArmrObjectIterator options = armrRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(options.hasNext())) {
            ArmrObject option = options.next();

            // Each option is assumed to be a named value; another object type fails this cast.
            ArmrNamedValue csrfOption = (ArmrNamedValue) option;
            if ("exclude".equals(csrfOption.getName().toString())) {
                ArmrObjectIterator paths =
                        ((ArmrList) csrfOption.getArmrObject()).getObjectIterator();

                while (ArmrPrimitives.toJavaBoolean(paths.hasNext())) {
                    addToExcludedPaths(paths.next().toString());
                }
            } else if ("method".equals(csrfOption.getName().toString())) {
                ArmrObjectIterator methodValues =
                        ((ArmrList) csrfOption.getArmrObject()).getObjectIterator();

                while (ArmrPrimitives.toJavaBoolean(methodValues.hasNext())) {
                    final ArmrObject method = methodValues.next();
                    // Methods that resolve but report themselves unsupported are left out of the
                    // set, so they are never protected.
                    CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(method.toString());
                    if (csrfHttpMethod.isSupported()) {
                        methods.add(csrfHttpMethod);
                    } else {
                        BuiltInSelfTest.ARMR.failIfEnabled("Unsupported ArmrHttp rule CSRF method: " + method);
                    }
                }
            } else if ("token-type".equals(csrfOption.getName().toString())) {
                final String armrTokenType = csrfOption.getArmrObject().toString();
                if ("shared".equals(armrTokenType)) {
                    tokenType = TokenType.SHARED;
                } else if ("unique".equals(armrTokenType)) {
                    tokenType = TokenType.UNIQUE;
                } else {
                    BuiltInSelfTest.ARMR.failIfEnabled("Unsupported ArmrHttp rule CSRF option token-type: " +
                            armrTokenType);
                }
            } else if ("token-name".equals(csrfOption.getName().toString())) {
                // The name is stored before validation; if validation throws, addRule's clearRules
                // puts the default back.
                tokenName = csrfOption.getArmrObject().toString();
                validateTokenName();
            } else if ("ajax".equals(csrfOption.getName().toString())) {
                validateXRequestedWithHeader =
                        !"no-validate".equals(csrfOption.getArmrObject().toString());
            } else {
                BuiltInSelfTest.ARMR.failIfEnabled("Unsupported ArmrHttp rule CSRF option: " + csrfOption);
            }
        }
    }

    @Override
    protected String ruleDuplicateMessage() {
        // Message the superclass logs when a second CSRF STP rule is added.
        return "Rule duplicate, only one http rule configuring CSRF STP is allowed";
    }

    /**
     * Checks if {@code uri} is excluded from the validation of STP security token.
     *
     * @param uri to be checked against the excluded paths.
     */
    public boolean isURIWhitelisted(String uri) {
        // With no rule stored, nothing is exempt, not even uris with a listed extension.
        if (isEmpty()) {
            return false;
        }

        // Any uri whose lowercased form ends with one of the MimeTypes extensions is exempt,
        // whatever the configured paths say.
        for (String mimeExtension : MimeTypes.MIME_TYPES) {
            if (uri.toLowerCase().endsWith(mimeExtension)) {
                return true;
            }
        }

        // A null match, meaning no configured path applies, compares unequal to the marker and
        // gives false.
        return excludedUriPaths.match(uri) == UriPathWithWildcardLookupTable.IS_EXCLUDED;
    }

    /**
     * @param method
     * @return true if validation on {@code method} is enabled
     */
    public boolean isMethodProtectionEnabled(String method) {
        return methods.contains(CSRFHttpMethod.resolve(method));
    }

    /**
     * @return true if there is at least one method to protect configured in the rule
     */
    public boolean areMethodsConfigured() {
        return !methods.isEmpty();
    }

    public boolean isValidateXRequestedWithHeaderEnabled() {
        return validateXRequestedWithHeader;
    }

    public boolean isSingleTokenEnabled() {
        return TokenType.SHARED.equals(tokenType);
    }

    public String getCSRFTokenName() {
        return tokenName;
    }

    /**
     * Logs the current {@link #armrRule} entry as a CEF event when logging is configured.
     *
     * @param failingCondition Log as reason.
     */
    public void logEvent(String failingCondition) {
        // isEmpty is checked first, so armrRule is read only while a rule is stored.
        if (!isEmpty() && ArmrRuleReader.shouldLog(armrRule)) {
            logger.buildRuleExecutionEvent(armrRule,
                    BaseRule.getCefLogMessage(
                            Action.fromArmrAction(armrRule.getAction()),
                            failingCondition),
                    CefEventLimits.isAboveLimit(armrRule)).commit();
        }
    }

    /**
     * @return {@code true} if no CSRF STP rule is stored or its action is not
     * {@link ArmrActionType#PROTECT}.
     */
    public boolean isAllowed() {
        // Having no rule counts as allowed; otherwise only a PROTECT action blocks.
        return isEmpty() || armrRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }
}
