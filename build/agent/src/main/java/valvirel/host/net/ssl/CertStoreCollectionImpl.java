/*
 * Presents a host-side accessor as a read-only java.util.Collection of certificates and CRLs for
 * CollectionCertStoreParameters. Sizes come straight from the accessor, while iteration and
 * toArray fetch a fresh Parameter array each time and decode it, dropping null entries and entries
 * whose get returns null. Mutators, contains, containsAll and equals report to the self-test check
 * and, apart from the void clear, return false.
 */
package valvirel.host.net.ssl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.ssl.CertStoreBackend.Parameter;

public class CertStoreCollectionImpl implements Collection
{
    public static abstract class CollectionAccessor
    {
        public abstract int size();

        public abstract boolean isEmpty();

        public abstract Parameter[] toArray();
    }


    /**
     * Walks a snapshot array with one element of lookahead: hasNext decodes ahead and caches the
     * value in nextValue while nextIndex still points at its slot, and next hands it out and steps
     * past. For [null, certificate, mismatched parameter], hasNext skips slot 0 and caches the
     * certificate at slot 1, next returns it and moves to 2, and the following hasNext sees get
     * return null, moves to 3 and answers false.
     */
    final static class IteratorImpl implements Iterator
    {
        private final Parameter[] params;
        private int nextIndex;
        private Object nextValue;


        IteratorImpl(Parameter[] parameters)
        {
            params = parameters;
        }


        @Override
        public boolean hasNext()
        {
            // A cached value means an earlier hasNext already decoded it, so repeated calls do not
            // call get again.
            if (nextValue != null)
            {
                return true;
            }

            while (nextIndex < params.length)
            {
                Parameter param = params[nextIndex];
                if (param != null)
                {
                    nextValue = param.get();
                    if (nextValue != null)
                    {
                        return true;
                    }
                }

                ++nextIndex;
            }

            return false;
        }


        @Override
        public Object next()
        {
            if (hasNext())
            {
                Object thisValue = nextValue;
                nextValue = null;
                ++nextIndex;
                return thisValue;
            }
            throw new NoSuchElementException();
        }


        @Override
        public void remove()
        {
            // unsupported
            throw new UnsupportedOperationException();
        }
    }

    private final CollectionAccessor accessor;


    CertStoreCollectionImpl(CollectionAccessor collectionAccessor)
    {
        accessor = collectionAccessor;
    }


    /**
     * Counts the accessor's raw entries, so it can exceed the number of elements iteration or
     * toArray yield when some entries are null or do not decode.
     */
    @Override
    public int size()
    {
        return accessor.size();
    }


    @Override
    public boolean isEmpty()
    {
        return accessor.isEmpty();
    }


    @Override
    public boolean contains(Object ref)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public Iterator iterator()
    {
        valvirel.host.net.ssl.CertStoreBackend.Parameter[] params = accessor.toArray();
        return new IteratorImpl(params);
    }


    @Override
    public Object[] toArray()
    {
        // Fills values from the front and trims to the decoded count: with three parameters of
        // which one is null, kept ends at 2 and a two-element copy is returned.
        Parameter[] params = accessor.toArray();
        Object[] values = new Object[params.length];
        int kept = 0;
        for (int i = 0; i < params.length; ++i)
        {
            Parameter param = params[i];
            if (param != null)
            {
                Object value = param.get();
                if (value != null)
                {
                    values[kept] = value;
                    ++kept;
                }
            }
        }
        if (kept < values.length)
        {
            values = Arrays.copyOf(values, kept);
        }
        return values;
    }


    @Override
    public Object[] toArray(Object[] type)
    {
        // The argument's contents and length are ignored: a new array of its runtime class is
        // always returned, and an element not assignable to its component type raises
        // ArrayStoreException.
        BuiltInSelfTest.CRYPTO.failIfEnabled("incomplete impl");
        Object[] values = toArray();
        return Arrays.copyOf(values, values.length, type.getClass());
    }


    @Override
    public boolean add(Object ref)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public boolean remove(Object ref)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public boolean containsAll(Collection other)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public boolean addAll(Collection other)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public boolean removeAll(Collection other)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public boolean retainAll(Collection other)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }


    @Override
    public void clear()
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
    }


    @Override
    public boolean equals(Object other)
    {
        // unsupported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported");
        return false;
    }
}
