/*
 * Decides whether a file path may be used by checking the tainted characters in it against the
 * path-traversal rule set. A public call passes the ACTIVE and empty-path checks, fetches the
 * path's taint data from TaintBackend, picks a lexer for the separator, and then looks up the
 * current path-traversal rules. The absolute rule is tried before the relative rule; a match logs
 * an event and returns that rule's isAllowed result. Every early exit, including any exception,
 * returns NO_ATTACK, which is true, meaning the path is allowed.
 */
package valvirel.core.jaf.path;

import renlera.api.constants.ArmrFileSystemConstants;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public class PathTraversalBackend {

    private static final LogCategory LOG_CATEGORY           = LogCategory.SECURITY;

    /**
     * This is read once at class initialization. Setting the oceanic.ElideTraversal flag turns
     * every check into an immediate allow.
     */
    @KeepClassMember
    private static final boolean     ACTIVE                 = !Flag.getBoolean("oceanic.ElideTraversal");

    /**
     * The boolean results mean "allowed", so the no-attack answer is true.
     */
    private static final boolean     NO_ATTACK              = true;
    private static final String      OS_FILE_SEPARATOR      = File.separator;
    public static final String       FORWARD_SLASH_FILE_SEPARATOR = "/";

    /**
     * The lexers are built once and shared. On a platform whose separator is "/", both puts use
     * the same key, so the map ends up with a single lexer.
     */
    private static final HashMap<String, PathTraversalLexer> LEXERS = getLexers();

    private static HashMap<String, PathTraversalLexer> getLexers() {
        HashMap<String, PathTraversalLexer> lexers = new HashMap<>();
        lexers.put(OS_FILE_SEPARATOR, new PathTraversalLexer(OS_FILE_SEPARATOR));
        lexers.put(FORWARD_SLASH_FILE_SEPARATOR, new PathTraversalLexer(FORWARD_SLASH_FILE_SEPARATOR));
        return lexers;
    }

    private boolean isAnyRuleEnabled(PathTraversalRuleSet pathTraversalRuleSet) {
        // A missing rule set and an empty one both mean there is nothing to enforce.
        return pathTraversalRuleSet != null && !pathTraversalRuleSet.isEmpty();
    }

    public boolean verifyAndApplyAction(String path) {
        if (!ACTIVE) {
            return NO_ATTACK;
        }

        if (path == null || path.length() == 0) {
            return NO_ATTACK;
        }

        // This overload uses the lexer for the platform separator. The overload below lets callers
        // choose "/" for URL-style paths.
        return verifyAndApplyAction(path, LEXERS.get(OS_FILE_SEPARATOR));
    }

    /**
     * Passes an arbitrary file separator (for use in cases where the file separator may
     * differ from that of the OS, e.g. URLs, which always use '/')
     *
     * When in doubt, use {@link PathTraversalBackend#verifyAndApplyAction(String)}
     *
     * @param path Path to check
     * @param fileSeparator Arbitrary file separator
     * @return Whether the path should be allowed
     */
    public boolean verifyAndApplyAction(String path, String fileSeparator) {
        if (!ACTIVE) {
            return NO_ATTACK;
        }

        if (path == null || path.length() == 0) {
            return NO_ATTACK;
        }

        // LEXERS holds lexers only for the platform separator and for "/".
        return verifyAndApplyAction(path, LEXERS.get(fileSeparator));
    }

    private boolean verifyAndApplyAction(String path, PathTraversalLexer lexer) {

        // Without tainting there is no taint data to compare, so nothing counts as an attack. A
        // path with no taint data is likewise allowed.
        if (!TaintBackend.isTaintingEnabled()) {
            return NO_ATTACK;
        }

        TaintData[] taintData = TaintBackend.getTaintData(path);

        if (taintData == null) {
            return NO_ATTACK;
        }

        return verify(path, taintData, lexer);
    }

    /**
     * This is the package-level entry for callers that already hold the taint data. It re-checks
     * ACTIVE and looks up the rule set on every call rather than caching it.
     */
    boolean verify(String path, TaintData[] taintData, PathTraversalLexer lexer) {
        if (!ACTIVE) {
            return NO_ATTACK;
        }

        PathTraversalRuleSet pathTraversalRuleSet = (PathTraversalRuleSet) RuleSet.getRuleSet(RuleType.PATH_TRAVERSAL);

        if (!isAnyRuleEnabled(pathTraversalRuleSet)) {
            return NO_ATTACK;
        }

        return verify0(path, taintData, pathTraversalRuleSet, lexer);
    }

    private boolean verify0(String path, TaintData[] taintData, PathTraversalRuleSet pathTraversalRuleSet,
            PathTraversalLexer lexer) {
        try {
            // The absolute rule ends the check only when the lexer reports an attack; otherwise
            // the relative rule still runs. Example: with the Windows-style lexer, "C:\Windows"
            // whose first character is tainted by one of the rule's sources lexes to index 0, and
            // isAttack(0) is true.
            PathTraversalRule pathTraversalRule = (PathTraversalRule)
                    pathTraversalRuleSet.getRule(ArmrFileSystemConstants.ABSOLUTE_KEY.toString());

            if (pathTraversalRule != null) {

                EnumSet<TaintSource> taintSources = pathTraversalRule.getTaintSources();
                int result = lexer.lexForAbsolutePath(path, taintData, taintSources);

                if (PathTraversalLexer.isAttack(result)) {
                    // The logged taint data is narrowed to the rule's own sources, the same
                    // sources the lexer checked.
                    pathTraversalRule.logEvent(path, TaintData.filterBySources(taintData, taintSources));
                    return pathTraversalRule.isAllowed();
                }
            }

            pathTraversalRule = (PathTraversalRule)
                    pathTraversalRuleSet.getRule(ArmrFileSystemConstants.RELATIVE_KEY.toString());

            // With no relative rule, a path that got past any absolute check is allowed.
            if (pathTraversalRule == null) {
                return NO_ATTACK;
            }

            EnumSet<TaintSource> taintSources = pathTraversalRule.getTaintSources();
            // The lexer returns the index of the first tainted character inside a ".." plus
            // separator pattern, or -1 when there is none.
            int result = lexer.lexForRelativePath(path, taintData, taintSources);

            if (!PathTraversalLexer.isAttack(result)) {
                return NO_ATTACK;
            }

            pathTraversalRule.logEvent(path, TaintData.filterBySources(taintData, taintSources));
            return pathTraversalRule.isAllowed();

        } catch (Exception e) {
            VMLog.debug(LOG_CATEGORY, e);

            /*
              If there are any unintended exceptions, we explicitly return the
               NO ATTACK value as a fail-safe like in all other error cases.
            */
            VMLog.debug(LOG_CATEGORY,"[PathTraversalBackend] Unexpected exception. Returning 'NO ATTACK' as fail-safe.");
            return NO_ATTACK;
        }
    }
}
