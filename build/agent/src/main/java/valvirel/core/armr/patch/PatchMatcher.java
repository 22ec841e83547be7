package valvirel.core.armr.patch;

public abstract class PatchMatcher<KEY> {
    private MatcherRule<KEY> type;

    /**
     * Adds a series of matcher rules, requiring ANY one of them to be true
     * The rules are checked in the order in which they appear
     */
    public final PatchMatcher<KEY> withAnyOf(final MatcherRule<KEY>... matcherRules){
        // Replaces any rule set earlier. Successive calls do not combine.
        type = new MatcherRule<KEY>() {
            @Override
            public boolean match(Patch patch, KEY key) {
                if (matcherRules == null) {
                    return false;
                }
                for (MatcherRule<KEY> rule : matcherRules)
                    if (rule.match(patch, key)) { return true; }
                return false;
            }
        };
        return this;
    }

    /**
     * Adds a series of matcher rules that are required to be false. In other words, this is a negation of the
     * withAnyOf method
     */
    public final PatchMatcher<KEY> withNoneOf(final MatcherRule<KEY>... matcherRules) {
        type = new MatcherRule<KEY>() {
            // This initializer calls withAnyOf, which briefly sets type to the positive rule. The
            // outer assignment runs after construction, so the negation is what stays in type.
            private MatcherRule<KEY> withAnyOfExpression = PatchMatcher.this.withAnyOf(matcherRules).type;
            @Override
            public boolean match(Patch patch, KEY key) {
                return !withAnyOfExpression.match(patch, key);
            }
        };
        return this;
    }

    /**
     * Checks if the patch matches the key previously registered with the matcher
     */
    public boolean matches(Patch patch) {
        // With no rule set, no patch matches.
        if (type == null) return false;
        return type.match(patch, getKey());
    }

    protected abstract KEY getKey();



}
