/*
 * Casts Object arguments to java.util.Map in order to put, measure, test emptiness and iterate
 * entries, and also creates HashMaps. The entries yielded by entrySetIterator are read with
 * GuestMapEntryAccess.
 */
package valvirel.handle.access;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.access.MapAccess;

public final class GuestMapAccess extends MapAccess {

    @Override
    public Object put(Object o, Object k, Object v) {
        // Returns the previous value for the key, or null if the key was absent.
        return ((Map<Object, Object>) o).put(k, v);
    }

    @Override
    public Object entrySetIterator(Object entrySet) {
        // The argument is cast to Map, not to a set. The method returns an iterator over that
        // map's entries.
        return ((Map<?, ?>) entrySet).entrySet().iterator();
    }

    @Override
    public boolean isEmpty(Object object) {
        return ((Map<?, ?>) object).isEmpty();
    }

    @Override
    public Object newHashMap(int size) {
        // The size argument is an initial capacity, not an entry count. A negative value throws
        // IllegalArgumentException.
        return new HashMap<Object, Object>(size);
    }

    @Override
    public int size(Object object) {
        return ((Map<?, ?>) object).size();
    }

}
