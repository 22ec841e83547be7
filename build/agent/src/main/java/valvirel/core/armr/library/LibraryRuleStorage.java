package valvirel.core.armr.library;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.filesystem.FileLookupTree;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.logging.ExtensionContainer;

/**
 * Library rules keyed by path pattern. Only the highest-priority rule per pattern gets a handler.
 * Once any allow or detect rule exists, paths that match no pattern are refused.
 */
public class LibraryRuleStorage extends ArmrBoundedRuleStorage<ArmrLibrary> {

    /**
     * Messages take the form "<action> [<path>]". For example, the payload /opt/lib/a.so gives
     * "<action> [/opt/lib/a.so]".
     */
    private static final CefPayloadHandler<ArmrLibrary, String> LIBRARY_CEF_HANDLER = new CefPayloadHandler<ArmrLibrary, String>() {
        @Override
        public String getDefaultMessage(ArmrLibrary rule, String payload) {
            return String.format("%s [%s]", rule.getAction(), payload);
        }

        @Override
        public void addPayloadExtensions(CefEvent event, String payload) {
            event.addExtension("path", payload);
        }
    };

    private FileLookupTree<LibraryRuleNode> ruleSet = new FileLookupTree<>();
    private OperationHandlerMaker<ArmrLibrary,String> maker;
    private RuleUsageReport<ArmrLibrary> ruleUsageReport;

    // Used for isEmpty, equals and hashCode. The actual rules are stashed away in the ruleSet and maker structures.
    private final Set<ArmrLibrary> rulesInStorage = new HashSet<>();
    private boolean hasAllowRules;
    private final String armrVersion;

    public LibraryRuleStorage(ArmrLogger logger, ArmrVersion armrVersion) {
        super(logger);
        // Kept as text for the events checkAccess builds itself.
        this.armrVersion = armrVersion.toString();

        maker = new OperationHandlerMaker<>(logger, LIBRARY_CEF_HANDLER);
    }

    public boolean checkAccess(String libraryPath) {
        // Handlers are set only in commit, so this relies on commit having run after the last
        // addRule.
        LibraryRuleNode node = ruleSet.lookup(libraryPath);
        if (node != null) {
            return node.handler.checkAccess(libraryPath, ExtensionContainer.EMPTY);
        }

        // Without allow or detect rules, unmatched paths pass and no event is logged.
        if (!hasAllowRules) {
            return true;
        }

        // Because allow rules means "only allow those libraries", and
        // we have no handler to create CEF events for us.
        String artificalAppName = "internal mod";
        String artificialRuleName = libraryPath + " is not on the whitelist";
        CefEvent event = new CefEvent(artificalAppName, armrVersion, artificialRuleName, CefEventType.EXECUTE_RULE,
                CefSeverity.HIGH);
        event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
        event.addExtension("path", libraryPath);
        event.commit();
        return false;
    }

    @Override
    public boolean addRule(final ArmrLibrary rule) {
        for (String path : ArmrRuleReader.toStringArray(rule.getLibraryList())) {
            // Build the main ruleSet, for determining the highest priority rule to use per path.
            FileLookupTree.Node<LibraryRuleNode> node = ruleSet.getNodeForPattern(path);
            if (node.getValue() == null) {
                LibraryRuleNode newNode = new LibraryRuleNode();
                newNode.rule = rule;
                node.setValue(newNode);
            } else if (ArmrRulePriority.ACTION_AND_SEVERITY.hasHigherPriority(node.getValue().rule, rule)) {
                // Since the node already existed, choose whichever rule is of the highest priority so far.
                node.getValue().rule = rule;
            }
            // Don't build handlers here; we perform this separately after the highest priority rules are chosen, in OperationHandlerMaker.
        }

        // Build the ruleset maker, for the actual rule handlers.
        maker.register(rule);

        // Every rule reaches the maker and this set, even one that wins no path.
        rulesInStorage.add(rule);
        // Detect rules count here too, which switches checkAccess into allow-list mode.
        if (ArmrRuleReader.isAllowedOrDetect(rule)) {
            hasAllowRules = true;
        }
        // Always accepted. Conflicts on a pattern are settled by priority, never by rejection.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.LIBRARY;
    }

    @Override
    public boolean commit() {
        // Build the actual rule handlers using maker.
        for (FileLookupTree.Node<LibraryRuleNode> node : ruleSet.getAllNodesWithValues()) {
            // Handlers are built only now, after all rules are in, so each comes from the
            // pattern's final winner.
            node.getValue().handler = maker.summonHandler(node.getValue().rule);
        }

        ruleUsageReport = maker.createReport();
        ruleUsageReport.commit();
        return true;
    }

    @Override
    public void clear() {
        ruleUsageReport.clear();
        hasAllowRules = false;
        rulesInStorage.clear();
        ruleSet = new FileLookupTree<>();
        maker = new OperationHandlerMaker<>(logger, LIBRARY_CEF_HANDLER);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof LibraryRuleStorage)) {
            return false;
        }
        LibraryRuleStorage otherStorage = (LibraryRuleStorage) other;
        // Equality uses the added rules only, not the tree or the handlers.
        return rulesInStorage.equals(otherStorage.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }
}
