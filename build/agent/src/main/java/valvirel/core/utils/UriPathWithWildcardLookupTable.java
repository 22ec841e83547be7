/*
 * Keeps an ordered list of entries, each pairing a configured path and wildcard location with a
 * non-null value, and answers request URIs by scanning that list. match returns the value of the
 * first inserted entry whose pattern matches, and matchAll returns every matching value in
 * insertion order. Keys are UriPathWithWildcard instances, and add rejects a key already present,
 * so the first value stored for a key is kept. Table equality and hashing are computed over the
 * entry lists through ObjectsUtils order-insensitive helpers.
 */
package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

@Inaccessible
public class UriPathWithWildcardLookupTable<T>
{
    /**
     * A distinct stateless object, equal only to itself.
     */
    public final static Object IS_EXCLUDED = new Object();

    private final ArrayList<Entry<T>> entries = new ArrayList<Entry<T>>();

    /**
     * A linear scan in insertion order. With "/api" SUFFIX added before "/api/v1" SUFFIX, the
     * request "/api/v1/x" returns the "/api" value. A null or empty request matches no entry and
     * gives null.
     */
    public T match( String requestUri )
    {
        for( Entry<T> entry : entries )
        {
            if( entry.match( requestUri ) )
            {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * The values of all matching entries, in insertion order.
     */
    public List<T> matchAll( String requestUri )
    {
        ArrayList<T> result = new ArrayList<T>();

        for( Entry<T> entry : entries )
        {
            if( entry.match( requestUri ) )
            {
                result.add( entry.getValue() );
            }
        }

        return result;
    }

    /**
     * The value stored under exactly this path and wildcard location, or null.
     */
    public T get( String configuredPath, UriWildcardLocation wildcardLocation )
    {
        // Builds a temporary key, so a null path or location throws NullPointerException here.
        return get( new UriPathWithWildcard( configuredPath, wildcardLocation ) );
    }

    public boolean add( String configuredPath, UriWildcardLocation wildcardLocation, T value )
    {
        return add( new UriPathWithWildcard( configuredPath, wildcardLocation ), value );
    }

    private boolean add( UriPathWithWildcard uriWithWildcard, T value )
    {
        // first check that this instance does not already exist; if so, return immediately to avoid an override
        if( containsEntry( uriWithWildcard ) )
        {
            // Returns false for a duplicate key even when the new value differs, so the existing
            // value stays.
            return false;
        }

        // entries are matched in insertion order and the first match wins, so do not sort
        return entries.add( new Entry<T>( uriWithWildcard, value ) );
    }

    private boolean containsEntry( UriPathWithWildcard uriWithWildcard )
    {
        // A null from get can mean only absence, because Entry rejects null values.
        return get( uriWithWildcard ) != null;
    }

    private T get( UriPathWithWildcard uriWithWildcard )
    {
        for( Entry<T> entry : entries )
        {
            // Keys compare both path and location, so "/a" PREFIX and "/a" SUFFIX are separate
            // entries.
            if( entry.uriWithWildcard.equals( uriWithWildcard ) )
            {
                return entry.getValue();
            }
        }

        return null;
    }

    public List<T> getAllValues()
    {
        ArrayList<T> result = new ArrayList<T>( entries.size() );

        for( Entry<T> entry : entries )
        {
            result.add( entry.getValue() );
        }

        return result;
    }

    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public void clear()
    {
        entries.clear();
    }

    @Override
    public boolean equals( Object other )
    {
        if( this == other )
        {
            return true;
        }

        if( !(other instanceof UriPathWithWildcardLookupTable) )
        {
            return false;
        }

        UriPathWithWildcardLookupTable otherLookupTable = (UriPathWithWildcardLookupTable) other;
        // Entry.equals requires both key and value to be equal, so tables compare their pairs, not
        // only their keys.
        return ObjectsUtils.equalInAnyOrder( entries, otherLookupTable.entries );
    }

    @Override
    public int hashCode()
    {
        return ObjectsUtils.hashInAnyOrder( entries );
    }

    /**
     * An immutable entry in the lookup table
     */
    private static class Entry<T>
    {
        private final UriPathWithWildcard uriWithWildcard;
        private final T value;
        private final int hashCode;

        Entry( UriPathWithWildcard uriWithWildcard, T value )
        {
            if( uriWithWildcard == null )
            {
                throw new NullPointerException( "UriPathWithWildcard should never be null" );
            }

            // Rejecting null values keeps null free to signal no match or no entry in the table's
            // lookups.
            if( value == null )
            {
                throw new NullPointerException( "value should never be null" );
            }

            this.uriWithWildcard = uriWithWildcard;
            this.value = value;
            // Computed once here from both final fields and returned by hashCode.
            hashCode = ObjectsUtils.hash( uriWithWildcard, value );
        }

        public boolean match( String requestUri )
        {
            return uriWithWildcard.match( requestUri );
        }

        public T getValue()
        {
            return value;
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

            if( !(other instanceof Entry) )
            {
                return false;
            }

            Entry<T> otherEntry = (Entry<T>) other;
            // Values are compared with their own equals, so two entries with the same key but
            // different values are not equal.
            return uriWithWildcard.equals( otherEntry.uriWithWildcard ) && value.equals( otherEntry.value );
        }
    }
}
