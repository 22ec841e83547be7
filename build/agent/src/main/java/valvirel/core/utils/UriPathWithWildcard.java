package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

/**
 * Immutable representation of a possible configuration for a URI path and any relevant
 * information related to its wildcard usage.
 */
@Inaccessible
class UriPathWithWildcard
{
    private final String uriPath;
    private final UriWildcardLocation wildcardLocation;
    /**
     * Both fields are final, so the hash is computed once in the constructor.
     */
    private final int hashCode;

    /**
     * Constructor.
     *
     * @param uriPath the configured URI path without the wildcard character representation
     * @param wildcardLocation the location of the wildcard to look for
     */
    UriPathWithWildcard( String uriPath, UriWildcardLocation wildcardLocation )
    {
        if( uriPath == null )
        {
            throw new NullPointerException( "uriPath should never be null" );
        }

        if( wildcardLocation == null )
        {
            throw new NullPointerException( "wildcardLocation should never be null" );
        }

        this.uriPath = uriPath;
        this.wildcardLocation = wildcardLocation;
        hashCode = ObjectsUtils.hash( uriPath, wildcardLocation );
    }

    public String getUriPath()
    {
        return uriPath;
    }

    public UriWildcardLocation getWildcardLocation()
    {
        return wildcardLocation;
    }

    /**
     * Match the requested URI against this instance.
     *
     * @param requestUri the requested URI
     * @return true if the URIs match taking the wildcard into account, false otherwise
     */
    boolean match( String requestUri )
    {
        // A null or empty request never matches, not even WILDCARD_ONLY.
        if( StringUtils.isNullOrEmpty( requestUri ) )
        {
            return false;
        }

        switch( wildcardLocation )
        {
            case WILDCARD_ONLY:
                return true;
            case PREFIX:
                // PREFIX means the wildcard leads, so the stored path must end the request. For
                // example, stored ".jsp" matches "/a/b.jsp".
                return requestUri.endsWith( uriPath );
            case SUFFIX:
                return requestUri.startsWith( uriPath );
            case BOTH:
                // BOTH matches the stored path anywhere in the request.
                return requestUri.contains( uriPath );
            default:
                // NONE and any other location require an exact match.
                return requestUri.equals( uriPath );
        }
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    @Override
    public boolean equals( Object other )
    {
        if( this == other )
        {
            return true;
        }

        if( !(other instanceof UriPathWithWildcard) )
        {
            return false;
        }

        UriPathWithWildcard otherUriPathWithWildcard = (UriPathWithWildcard) other;
        // Path and location both count, so "/a" as PREFIX differs from "/a" as SUFFIX.
        return ObjectsUtils.equals( wildcardLocation, otherUriPathWithWildcard.wildcardLocation ) && ObjectsUtils.equals( uriPath, otherUriPathWithWildcard.uriPath );
    }
}
