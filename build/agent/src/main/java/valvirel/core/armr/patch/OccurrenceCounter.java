package valvirel.core.armr.patch;

/**
 * Counts how often the location of each patch is reached, so that a patch configured with
 * occurrences runs only at those counts.
 */
public interface OccurrenceCounter {

    /**
     * Counts one more occurrence of the patch.
     */
    void seenPatch(Patch patch);

    /**
     * @return true if the current count of the patch is one of its configured occurrences, or the
     * patch has none configured
     */
    boolean matchesOccurrence(Patch patch);
}
