package valvirel.core.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Static helpers for configured URI paths that may carry a leading and/or trailing '*' wildcard.
 */
public class URIUtils
{
    private static final String ROOT_PATH = "/";

    // wildcard character
    private static final char ARMR_WILDCARD_CHARACTER = '*';
    public static final String ARMR_WILDCARD = String.valueOf( ARMR_WILDCARD_CHARACTER );


    public static boolean isValidAbsoluteURIPath( String uriPath )
    {
        // The prefix check runs before the URI parse. A null path throws here instead of returning
        // false.
        return uriPath.startsWith( ROOT_PATH ) && isValidURIPath( uriPath );
    }

    public static boolean isValidURIPath( String uriPath )
    {
        try
        {
            return isURIOnlyContextPath( new URI( uriPath ) );
        }
        catch( URISyntaxException e )
        {
            return false;
        }
    }

    private static boolean isURIOnlyContextPath( URI uri )
    {
        return uri != null && uri.getRawPath() != null && uri.getScheme() == null && uri.getRawAuthority() == null &&
                uri.getRawFragment() == null && uri.getRawQuery() == null;
    }

    /**
     * <p>Verify and validate wildcard usage in a configured URI's path.</p>
     *
     * <p>Unescaped wildcards are only allowed as the first and/or the last character of the
     * path; a prefix and a suffix wildcard directly next to each other are not allowed.</p>
     *
     * @param uriPath the uriPath to validate
     * @return true if basic wildcard restrictions are not violated
     */
    public static boolean validateUriPathWildcards( String uriPath )
    {
        // Only ever set to 0, so the back-to-back rule rejects exactly "**".
        int previousWildcardIndex = -1;
        int wildcardIndex = uriPath.indexOf( ARMR_WILDCARD );

        while( wildcardIndex >= 0 )
        {
            // if char is escaped, then it should not be viewed as a wildcard
            if( !StringUtils.isCharEscapedAtIndex( uriPath, wildcardIndex ) )
            {
                // A leading '*' is always allowed; it only records its position for the suffix
                // check.
                if( wildcardIndex == 0 )
                {
                    previousWildcardIndex = wildcardIndex;
                }
                else if( wildcardIndex == uriPath.length() - 1 )
                {
                    // restrict back-to-back prefix and suffix wildcards
                    if( wildcardIndex == previousWildcardIndex + 1 )
                    {
                        return false;
                    }
                }
                else
                {
                    // wildcards are not allowed to be placed in the middle of
                    // a configured ARMR URI path; therefore, it is invalid.
                    return false;
                }
            }

            // Searching resumes after the current index, so escaped '*' anywhere in the path is
            // allowed.
            wildcardIndex = uriPath.indexOf( ARMR_WILDCARD, wildcardIndex + 1 );
        }

        return true;
    }

    /**
     * Find where the unescaped wildcard characters are located in the uriPath.
     *
     * @param uriPath the uriPath to examine for a wildcard
     * @return the location of the wildcard, or NONE if there is none at the start or end
     */
    public static UriWildcardLocation findWildcardLocation( String uriPath )
    {
        UriWildcardLocation result = UriWildcardLocation.NONE;
        int wildcardIndex = uriPath.indexOf( ARMR_WILDCARD );

        while( wildcardIndex >= 0 )
        {
            // if char is escaped, then it should not be viewed as a wildcard
            if( !StringUtils.isCharEscapedAtIndex( uriPath, wildcardIndex ) )
            {
                if( wildcardIndex == 0 )
                {
                    // "*" alone is WILDCARD_ONLY, not PREFIX.
                    if( uriPath.length() == 1 )
                    {
                        return UriWildcardLocation.WILDCARD_ONLY;
                    }

                    result = UriWildcardLocation.PREFIX;
                }
                else if( wildcardIndex == uriPath.length() - 1 )
                {
                    // "*abc*" gives BOTH and "abc*" gives SUFFIX. The last character ends the
                    // scan, hence the break; a middle '*' leaves the result unchanged.
                    result = result == UriWildcardLocation.PREFIX ? UriWildcardLocation.BOTH : UriWildcardLocation.SUFFIX;
                    break;
                }

                // not last item and not the first item, therefore ignore
            }

            wildcardIndex = uriPath.indexOf( ARMR_WILDCARD, wildcardIndex + 1 );
        }

        return result;
    }

    /**
     * Returns the configured URI path without the wildcard characters and unescapes escaped wildcard
     * and escape characters.
     *
     * @param uriPath the URI path to extract the value without the wildcards from
     * @param wildcardLocation the location of the wildcard to remove
     * @return the uriPath with the wildcard characters removed and escape sequences resolved
     */
    public static String extractUriPathWithoutWildcards( String uriPath, UriWildcardLocation wildcardLocation )
    {
        String withoutWildcards = uriPath;

        switch( wildcardLocation )
        {
            case NONE:
                break;
            case WILDCARD_ONLY:
                withoutWildcards = "";
                break;
            case PREFIX:
                withoutWildcards = uriPath.substring( 1 );
                break;
            case SUFFIX:
                withoutWildcards = uriPath.substring( 0, uriPath.length() - 1 );
                break;
            case BOTH:
                withoutWildcards = uriPath.substring( 1, uriPath.length() - 1 );
                break;
        }

        // unescape escaped wildcards and escaped backslashes
        return withoutWildcards.replace( '\\' + ARMR_WILDCARD, ARMR_WILDCARD ).
                replace( "\\\\", StringUtils.ESCAPE_CHARACTER_STRING );
    }
}
