/*
 * Looks up the XSS HTML rules for a request URI and turns a lexer result that shows an HTML syntax
 * mutation into an XssException. The rule set is fetched through RuleSet on each call. verify is
 * the entry point, and the exception carries the result the caller acts on. That result depends on
 * whether a rule exists, whether logging the event succeeds and whether the rule allows the
 * mutation.
 */
package valvirel.core.jaf.xss;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.lexer.Result;
import valvirel.core.tainting.TaintBackend;

@Inaccessible
public final class XssBackend {

    private static final LogCategory LOG_CATEGORY = LogCategory.XSS;
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    public static XSSHTMLRule getXssRuleForUriOrDefault(String requestURI) {
        return (XSSHTMLRule) ((XSSHTMLRuleSet) RuleSet.getRuleSet(RuleType.XSS_HTML)).getRule(requestURI);
    }

    public static boolean shouldEnforceHTMLLexing(String requestURI) {
        // Lexing is enforced only when the rule set reports a rule for this URI path.
        boolean xssVerificationEnforced = ((XSSHTMLRuleSet) RuleSet.getRuleSet(RuleType.XSS_HTML))
                .containsRuleForUriPath(requestURI);

        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "XSS verification enforced=" + xssVerificationEnforced + " for URI=" + requestURI);
        }
        return xssVerificationEnforced;
    }

    public static Result verify(String requestURI, Result result, String data, int off, int len) throws XssException {
        // A mutation always ends in a thrown exception and never in a return; only non-mutating
        // results come back, and they come back unchanged.
        if (result.isSyntaxMutation()) {
            XSSHTMLRule rule = getXssRuleForUriOrDefault(requestURI);
            throw getExceptionForAttack(rule, result);
        }
        debugLogIsNotSyntaxMutation(data);
        return result;
    }

    private static XssException getExceptionForAttack(XSSHTMLRule rule, Result result) {
        // With no rule, or when logging the event throws, the exception carries PASS rather than
        // the attack result.
        if (rule == null) {
            return new XssException(Result.PASS);
        }

        try {
            String mutation = result.getLexedData();
            rule.logEvent(mutation, result.getTaintData());
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.__assert(false, t);
            }
            return new XssException(Result.PASS);
        }

        return new XssException(getResultForAttack(rule, result));
    }

    private static Result getResultForAttack(XSSHTMLRule rule, Result result) {
        // An allowing rule still logs the event but yields a cloned result marked as not a
        // mutation; otherwise the original mutation result is passed on.
        return rule.isAllowed() ? Result.makeNotMutationWithClonedData(result) : result;
    }

    private static void debugLogIsNotSyntaxMutation(String data) {
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Verification did not identify HTML mutation for data=" + data);
            VMLog.debug(LOG_CATEGORY, "data was " + (TaintBackend.isTainted(data) ? "" : "not ") + "tainted");
        }
    }
}
