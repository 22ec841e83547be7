package valvirel.core.armr.patch;

/**
 * A condition on a patch, checked against the key of a {@link PatchMatcher} (such as the checksum
 * of the class being patched).
 */
public interface MatcherRule<KEY> {

    boolean match(Patch patch, KEY key);
}
