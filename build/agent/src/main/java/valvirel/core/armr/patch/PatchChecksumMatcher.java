package valvirel.core.armr.patch;

import java.util.List;

/**
 * Matches patches against the checksum computed for the bytes of the class being patched.
 */
public class PatchChecksumMatcher extends PatchMatcher<String> {

    /**
     * The patch has no checksum configured, so it applies to any version of the class.
     */
    public static final MatcherRule<String> NO_CHECKSUMS = new MatcherRule<String>() {
        @Override
        public boolean match(Patch patch, String checksum) {
            return patch.getChecksums().isEmpty();
        }
    };

    /**
     * The computed checksum starts with one of the configured checksums (a configured checksum may
     * be abbreviated). Case is ignored.
     */
    public static final MatcherRule<String> ANY_CHECKSUM_STARTS_WITH = new MatcherRule<String>() {
        @Override
        public boolean match(Patch patch, String checksum) {
            if (checksum == null) {
                return false;
            }
            final List<String> configured = patch.getChecksums();
            for (String prefix : configured) {
                if (prefix != null && prefix.length() > 0 && checksum.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return true;
                }
            }
            return false;
        }
    };

    private final String checksum;

    public PatchChecksumMatcher(String checksum) {
        this.checksum = checksum;
    }

    @Override
    protected String getKey() {
        return checksum;
    }
}
