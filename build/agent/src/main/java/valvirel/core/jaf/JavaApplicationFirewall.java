/*
 * Loads ARMR policy from one local rules file and an optional rules directory, then turns each
 * rule into legacy RuleSets and ARMR rules and publishes both. initRules must run once, before any
 * refreshRules. Both run the same sequence: ArmrRules.prepareForNewRules, the local file, the
 * directory, committing the legacy sets and ARMR rules, and a CEF policy summary. isRulesLoaded is
 * cleared when the local file is read or deleted and OR-ed by every added rule, so the summary
 * covers both sources. refreshRules is the RuleWatcher callback from RulesUpdaterService, and
 * synchronized keeps it from overlapping initRules.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleIterator;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.FileArmrAppReader;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * Oceanic engine implementation that wraps a collection of {@link Rule}s,
 * used by Java Application Firewall
 */
@Inaccessible
public class JavaApplicationFirewall implements RulesUpdaterService.RuleWatcher {
    /**
     * {@code initRules()} has been called once
     */
    private boolean isInitialized;

    /**
     * File name joined to the user directory when the oceanic.rules.local flag is unset.
     */
    private static final String DEFAULT_RULES_FILENAME = "rules.armr";

    private final File rulesFile;

    /**
     * Set once the local file was found readable, so onRulesFileDeleted warns only when a file
     * that had been seen disappears.
     */
    private boolean rulesFileExisted;

    private final RulesDir rulesDir;

    private final Environment environment;

    /**
     * Counts how many times the local rules file has been loaded or removed.
     */
    private volatile int rulesReloadCounter = 0;

    /**
     * Slots indexed by RuleType ordinal that loadArmrApps fills. They go live only when
     * commitLegacyRules passes them to RuleSet.setNewRules.
     */
    private RuleSet[] pendingLegacyRuleSets = RuleSet.newRuleSetArray();

    private final ArmrLogger logger;

    private final ArmrCapabilities armrCapabilities;

    @Override
    public File getRulesFile() {
        return rulesFile;
    }

    @Override
    public RulesDir getRulesDir() {
        return rulesDir;
    }

    private boolean noRulesWereLoaded() {
        return !isRulesLoaded;
    }

    /**
     * Flag set to true if the current policy came from a rule file or directory
     */
    private boolean isRulesLoaded;

    private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";

    private static final String NEW_RULES_MESSAGE = "New ARMR policy has been applied";

    public JavaApplicationFirewall(
            Environment environment,
            ArmrCapabilities armrCapabilities) {
        // Default wiring: the local file comes from the flag or the user dir, and the rules dir
        // from the oceanic.rules.dir flag. createfromPath yields null when that flag is unset or
        // the path is rejected, which turns directory loading off.
        this(
                environment,
                armrCapabilities,
                resolveRulesFile(environment.getUserDir()),
                RulesDir.createfromPath(Flag.getValue("oceanic.rules.dir")));
    }

    JavaApplicationFirewall(
            Environment env,
            ArmrCapabilities armrCapabilities,
            File rulesFile,
            RulesDir rulesDir) {
        this.environment = env;
        this.rulesFile = rulesFile;
        this.rulesDir = rulesDir;
        this.logger = new ArmrLogger();
        this.armrCapabilities = armrCapabilities;
    }

    /**
     * Example: with the flag unset and a user dir of /srv/app, the result is /srv/app/rules.armr.
     * A set flag is used verbatim, even if it is relative.
     */
    private static File resolveRulesFile(File defaultRulesDirectory) {
        final String userRulesPath = Flag.getValue("oceanic.rules.local");
        if (userRulesPath != null) {
            return new File(userRulesPath);
        }
        return new File(defaultRulesDirectory, DEFAULT_RULES_FILENAME);
    }

    /**
     * Logs a CEF message that serves as a policy summary.
     *
     * @param message to put in the logs.
     */
    private static void logPolicySummary(String message) {
        final CefEvent cefEvent = ArmrLogger.newEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
        ArmrLogger.outcomeSuccess(cefEvent);
        cefEvent.addExtension("msg", message);
        cefEvent.commit();
    }

    /**
     * Loads the rules for the first time.
     * @throws InvalidRuleException if a rule could not be loaded
     */
    public synchronized void initRules() throws InvalidRuleException {
        // We want to make sure that initRules() and refreshRules() are
        // not called at the same time.
        if (isInitialized()) {
            throw new IllegalStateException("Rules can only be initialized once. Refresh rules instead.");
        }
        isInitialized = true;

        // Each load starts with prepareForNewRules and ends with commitRules. Parse failures call
        // clearPendingRules in between.
        ArmrRules.prepareForNewRules();

        onNewRulesFile();

        refreshRulesFromRulesDir();

        // Legacy RuleSets are published first, then the ARMR rules are committed against the
        // latest version the capabilities support.
        commitLegacyRules();
        ArmrRules.commitRules(this, this.armrCapabilities.getLatestSupportedVersion());

        reportOnRulesPolicy();
    }

    private synchronized void refreshRulesImpl() throws InvalidRuleException {
        if (!isInitialized()) {
            throw new IllegalStateException("Rules can only refreshed once they have been initialized.");
        }

        ArmrRules.prepareForNewRules();

        // Replaced on every refresh so rules from the previous load do not carry into the new
        // slots.
        pendingLegacyRuleSets = RuleSet.newRuleSetArray();

        // A missing file counts as a deletion: all legacy RuleSets are reset to empty before the
        // directory rules are read.
        if (getRulesFile().exists()) {
            onNewRulesFile();
        } else {
            onRulesFileDeleted();
        }

        refreshRulesFromRulesDir();

        commitLegacyRules();
        ArmrRules.commitRules(this, this.armrCapabilities.getLatestSupportedVersion());

        reportOnRulesPolicy();
    }

    @Override
    public synchronized void refreshRules() {
        try {
            // Any failure here, including the IllegalStateException for an uninitialized instance,
            // is logged and not propagated.
            refreshRulesImpl();
        }catch (Throwable e) {
            // catch all exceptions, making sure that the file watcher thread remains alive and is able
            // to henceforth deal with rules reloading events.
            VMLog.info(LogCategory.RULES_UPDATER_SERVICE, "Unexpected exception:");
            VMLog.info(LogCategory.RULES_UPDATER_SERVICE, e);
        }
    }

    protected void reportOnRulesPolicy() {
        // The summary text depends only on whether some addRule call returned true during this
        // load.
        logPolicySummary(noRulesWereLoaded() ? NO_RULES_MESSAGE : NEW_RULES_MESSAGE);
    }

    private void onNewRulesFile() throws InvalidRuleException {
        // A missing or unreadable file is skipped, with a warning only when the path came from the
        // user flag. isRulesLoaded and the counter stay unchanged in that case.
        if(!getRulesFile().canRead() ) {
            if (isLocalRulesFilePathSpecifiedByUser()) { // Print a warning only if the user has
                // explicitly specified that this rules file should be used.
                printWarningForInaccessibleRulesFile();
            }
            return;
        }

        this.rulesFileExisted = true;
        isRulesLoaded = false;
        try {
            FileArmrAppReader armrAppReader = new FileArmrAppReader(Collections.singletonList(rulesFile));

            final Collection<ArmrApp> apps = readArmrApps(armrAppReader);

            loadArmrApps(pendingLegacyRuleSets, apps);
        } catch (InvalidRuleException ire) {
            logObnonexInternalError();
            ArmrRules.clearPendingRules();
            throw ire;
        } finally {
            // Counted in finally, so a readable file that fails to parse still increments the
            // counter.
            this.rulesReloadCounter++;
        }
    }

    private void refreshRulesFromRulesDir() throws InvalidRuleException {
        // Null when no directory is configured or its setup was rejected.
        if (rulesDir == null) {
            return;
        }
        try {
            // getArmrFiles lists the directory again here, so files added or removed since startup
            // are picked up.
            FileArmrAppReader armrAppReader = new FileArmrAppReader(rulesDir.getArmrFiles());
            Collection<ArmrApp> apps = readArmrApps(armrAppReader);
            loadArmrApps(pendingLegacyRuleSets, apps);
        } catch (InvalidRuleException ire) {
            logObnonexInternalError();
            ArmrRules.clearPendingRules();
            throw ire;
        }
    }

    private void logObnonexInternalError() {
        logger.logEngineEvent(
                CefEventType.RELOAD_RULES,
                CefSeverity.VERY_HIGH,
                "Unexpected exception while parsing rule app. Check Agent internal logging");
    }

    private void commitLegacyRules() {
        RuleSet.setNewRules(environment, pendingLegacyRuleSets);
    }

    protected boolean isLocalRulesFilePathSpecifiedByUser() {
        return Flag.isSpecifiedByUser("oceanic.rules.local");
    }

    private void onRulesFileDeleted() {
        // Empty RuleSets go live at once, before the directory rules are committed later in the
        // same refresh.
        RuleSet.setNewRules(environment, RuleSet.newRuleSetArray());

        isRulesLoaded = false;
        this.rulesReloadCounter++;
        // Warns only on the change from a seen file to a missing one, so repeated refreshes
        // without a file stay quiet.
        if (this.rulesFileExisted) {
            printWarningForInaccessibleRulesFile();
        }
        this.rulesFileExisted = false;
    }

    protected void printWarningForInaccessibleRulesFile() {
        logWarningMessage(Messages.localRulesFileInvalid(rulesFile.getAbsolutePath()));
    }

    protected void logWarningMessage(String message) {
        ConsoleLogger.warning(message);
        logger.logEngineEvent(
                CefEventType.RELOAD_RULES,
                CefSeverity.LOW,
                message);
    }

    /**
     * Returns the number of times that the local rules file has been loaded or removed.
     *
     * @return the number of times the local rules file has been loaded or removed.
     */
    public int getRulesReloadCounter() {
        return this.rulesReloadCounter;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * The parameter shadows the field; callers pass the field itself. A single true return from
     * addRule is enough to mark the policy as loaded.
     */
    private void loadArmrApps(RuleSet[] pendingLegacyRuleSets, Collection<ArmrApp> apps) throws
            InvalidRuleException {
        for (ArmrApp app : apps) {
            ArmrRuleIterator iterator = app.getRuleIterator();
            // hasNext returns an ArmrBoolean rather than a boolean, so it is compared with
            // ArmrBoolean.TRUE.
            while (iterator.hasNext() == ArmrBoolean.TRUE) {
                isRulesLoaded |= ArmrRules.addRule(iterator.next(), pendingLegacyRuleSets, armrCapabilities);
            }
        }
    }

    private static Collection<ArmrApp> readArmrApps(FileArmrAppReader armrAppReader)
            throws InvalidRuleException {
        // An ARMR app or syntax error is logged as a CEF event and readApps is called again. Any
        // other Throwable, Errors included, is wrapped in InvalidRuleException.
        for (;;) {
            try {
                return armrAppReader.readApps();
            } catch (Throwable error) {
                if (error instanceof InvalidArmrAppException || error instanceof InvalidArmrSyntaxError) {
                    ArmrLogger.syntaxErrorEngineEvent(error.getMessage(), "error loading ARMR mod").commit();
                    continue;
                }
                throw new InvalidRuleException(error);
            }
        }
    }
}
