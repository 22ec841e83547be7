package valvirel.core.security.sanitize;

/**
 * How the sanitizer judged a value under the sanitization rule of the request URI.
 */
public enum SanitizerResult {
    /** no rule applies, or the value holds no attack */
    SAFE,
    /** the value holds an attack and the rule protects: the value must not be used */
    ATTACK
}
