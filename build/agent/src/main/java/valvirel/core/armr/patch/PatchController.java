package valvirel.core.armr.patch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;

/**
 * Keeps track of which patches have been applied and which were suppressed because the event was already consumed.
 *
 * Also a convenient place for calling controllers which influence that behavior of the patch such as the occurrence
 * counters, which keeps track of how many times events occurred.
 */
public class PatchController {
    /**
     * Both sets are created lazily. Null means nothing has been recorded yet, and the getters
     * return an empty set for it.
     */
    private HashSet<Patch> activePatches;
    private HashSet<Patch> suppressedPatches;
    private PatchOccurrencesController occurrencesController;
    private final ArmrLogger logger;



    public PatchController(final ArmrLogger logger) {
        this.logger = logger;
    }

    /**
     * Registers an occurrence counter for the patch controller - this will allow the patch controller to coordinate
     * the occurrence counts for all patches
     * @param occurrencesController the controller to register
     */
    public void registerOccurrencesController(final PatchOccurrencesController occurrencesController) {
        this.occurrencesController = occurrencesController;
        occurrencesController.registerController(this);
    }

    /**
     * Marks a patch as suppressed - meaning it has not been applied but the event has already been consumed
     * @param patch the patch to mark as suppressed
     * @param consumed determines if the patch has been consumed
     */
    public void markSuppressedPatch(final Patch patch, final boolean consumed) {
        if (!consumed) { return; }

        // A patch is recorded as suppressed only when its event was consumed, at least one patch
        // has already been applied, and this patch is not itself active.
        if (activePatches == null || activePatches.contains(patch)) {
            return;
        } else {
            if (suppressedPatches == null) {
                suppressedPatches = new HashSet<>();
            }
            suppressedPatches.add(patch);
        }
    }

    /**
     * Marks a patch as being applied
     * @param patch The patch to mark
     */
    public void markApplied(Patch patch) {
        if (activePatches == null) { activePatches = new HashSet<>(); }

        // Only the first application of a patch is logged as a rule link. Repeated calls just keep
        // it in the set.
        if (!activePatches.contains(patch)) {
            logger.logRuleLink(patch.getArmrPatchRef());
        }
        activePatches.add(patch);
        // An applied patch is never also reported as suppressed.
        if (suppressedPatches != null) {
            suppressedPatches.remove(patch);
        }
    }

    /**
     * Used for logging that a decision has been made not to patch an event. This happens at 2 scenarios:
     *  1.  The patch is suppressed because other patches have already consumed the event
     *  2.  The occurrence criteria do not match. Note these events are informed by specialized occurrence counter
     *      objects
     *  The logger is notified of the decision here such that the log shows all of the relevant information
     */
    public void logNonLinkedPatches() {
        // A patch left out by its occurrences is not a suppressed one: the occurrences controller
        // reports it below, whether or not anything was suppressed.
        for (Patch patch : suppressedPatches == null ? Collections.<Patch>emptySet() : suppressedPatches) {
            if (occurrencesController != null) {
                // Suppressed patches whose earliest occurrence has not been reached yet are left
                // out here. The occurrences controller reports them instead, so they are not
                // logged twice.
                if (occurrencesController.isPatchOutOfCounterBounds(patch)) {
                    continue;
                }
            }
            logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "suppressing patch since other patches have already " +
                    "consumed the event");
        }
        if (occurrencesController != null) {
            occurrencesController.logNonLinkedPatches();
        }
    }

    public boolean isPatchActive(Patch patch) {
        return activePatches == null ? false : activePatches.contains(patch);
    }

    /**
     * Returns a read-only view, so later changes to the set show through it.
     */
    public Set<Patch> getSuppressedPatches() {
        if (suppressedPatches == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(suppressedPatches);
    }

    public Set<Patch> getActivePatches() {
        if (activePatches == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(activePatches);
    }
}
