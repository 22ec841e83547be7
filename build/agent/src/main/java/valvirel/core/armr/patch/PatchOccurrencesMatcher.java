package valvirel.core.armr.patch;

/**
 * Matches patches by their configured occurrences.
 */
public class PatchOccurrencesMatcher extends PatchMatcher<int[]> {

    /**
     * The patch is restricted to some occurrences of its location.
     */
    public static final MatcherRule<int[]> HAS_OCCURRENCES = new MatcherRule<int[]>() {
        @Override
        public boolean match(Patch patch, int[] occurrences) {
            return patch.getOccurrences().length > 0;
        }
    };

    private final int[] occurrences;

    public PatchOccurrencesMatcher(int[] occurrences) {
        this.occurrences = occurrences;
    }

    @Override
    protected int[] getKey() {
        return occurrences;
    }
}
