/*
 * Counts, for each patch that lists occurrence numbers, how many matching events have been seen,
 * and answers whether the current count is one the patch asks for. Counters are created in the
 * constructor for the patches the HAS_OCCURRENCES rule lets through the table filter; seenPatch
 * increments them and matchesOccurrence reads them. logNonLinkedPatches needs registerController
 * to have been called first, which PatchController.registerOccurrencesController does.
 */
package valvirel.core.armr.patch;

import java.util.Arrays;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.VMLog;

public class PatchOccurrencesController implements OccurrenceCounter{

    private final HashMap<Patch, Counter> occurrenceCounters;
    private PatchController patchController;
    private final ArmrLogger logger;

    PatchOccurrencesController(final ClassPatchAccessor patchTable, final ArmrLogger logger) {
        this.logger = logger;
        occurrenceCounters = new HashMap<Patch, Counter>();
        // The matcher is built with a null key and the filter keeps only the patches the
        // HAS_OCCURRENCES rule accepts.
        PatchMatcher<int[]> matcher = new PatchOccurrencesMatcher(null);
        matcher.withAnyOf(PatchOccurrencesMatcher.HAS_OCCURRENCES);
        ClassPatchAccessor patches = patchTable.filter(matcher);
        for (Patch patch : patches.getAllPatches()) {
            occurrenceCounters.put(patch, new Counter());
        }
    }

    void registerController(final PatchController patchController) {
        this.patchController = patchController;
    }
    /**
     * Records that an event matching the given patch has been seen, incrementing the patch's occurrence counter.
     * Patches without occurrences are not counted.
     * @param patch The patch to count the occurrence for
     */
    @Override
    public void seenPatch(Patch patch) {
        // Patches with no occurrences have no counter, so they return before the lookup.
        if (patch.getOccurrences().length == 0) return;
        Counter counter = occurrenceCounters.get(patch);
        if (counter == null) {
            VMLog.__assert(false, "Should not happen!! how come patch " + patch +
                    " is not registered with the counters??");
            return;
        }
        counter.increment();
    }

    /**
     * Determines whether or not the given patch matches its occurrence criterion, using the patch's current
     * occurrence count
     */
    @Override
    public boolean matchesOccurrence(Patch patch) {
        if (patch.getOccurrences().length == 0) return true;
        Counter counter = occurrenceCounters.get(patch);
        if (counter == null) {
            VMLog.__assert(false, "Should not happen!! how come patch " + patch +
                    " is not registered with the counters??");
            return true;

        }
        // With occurrences [2, 4] and two events seen, the count 2 is found and the patch matches;
        // after three events it does not.
        return patch.containsOccurrence(counter.getCount());
    }

    private class Counter {
        private int count = 0;

        public void increment()
        {
            count++;
        }

        public int getCount() {
            return count;
        }
    }

    public void logNonLinkedPatches() {
        if (patchController == null) {
            VMLog.__assert(false, "Bad developer!! you need to register a patch controller for this to work properly"
            );
            return;
        }

        // Active patches are passed over; for the rest a skip is logged only when even the
        // smallest wanted occurrence is above the count, e.g. occurrences [5] after three events.
        for (Patch patch : occurrenceCounters.keySet()) {
            if (patchController.isPatchActive(patch)) continue;
            Counter counter = occurrenceCounters.get(patch);
            if (!patch.containsOccurrencesLessThanOrEqualTo(counter.getCount())) {
                logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "occurrences " +
                        Arrays.toString(patch.getOccurrences()) + " exceed the maximum occurrence count " +
                        counter.getCount());
            }
        }
    }

    public boolean isPatchOutOfCounterBounds(Patch patch) {
        Counter counter = occurrenceCounters.get(patch);
        if (counter == null) {
            VMLog.__assert(false, "Shouldn't be here - patch does not have a counter?? Who is calling this?");
            return false;
        }
        // True when every listed occurrence is larger than the count seen so far.
        return !patch.containsOccurrencesLessThanOrEqualTo(counter.getCount());
    }

}
