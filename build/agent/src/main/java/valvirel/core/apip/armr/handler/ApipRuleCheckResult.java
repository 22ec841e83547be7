package valvirel.core.apip.armr.handler;

/**
 * The outcome of checking an operation against the API protection rules: a rule allows it, a rule
 * denies it, or no rule decides.
 */
public enum ApipRuleCheckResult {
    ALLOW,
    DENY,
    NO_MATCHING_RULE
}
