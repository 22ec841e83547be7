package valvirel.core.utils;

/**
 * Where the unescaped '*' wildcards of a configured URI path are: none, leading, trailing, both,
 * or the path is the wildcard alone.
 */
public enum UriWildcardLocation
{
    NONE,
    PREFIX,
    SUFFIX,
    BOTH,
    WILDCARD_ONLY;

    /**
     * @return true if the path does not start with a wildcard, so what is left of it once the
     *         wildcards are removed still starts where the configured path starts
     */
    public boolean isNotPrefix()
    {
        return this == NONE || this == SUFFIX;
    }
}
