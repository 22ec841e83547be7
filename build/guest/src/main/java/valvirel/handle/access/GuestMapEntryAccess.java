/*
 * Reads the key and value of a Map.Entry held as Object, such as the entries produced by
 * GuestMapAccess.entrySetIterator.
 */
package valvirel.handle.access;

import java.util.Map;

import valvirel.core.access.MapEntryAccess;

public final class GuestMapEntryAccess extends MapEntryAccess {

    @Override
    public Object getKey(Object mapEntry) {
        return ((Map.Entry<?,?>)mapEntry).getKey();
    }

    @Override
    public Object getValue(Object mapEntry) {
        return ((Map.Entry<?,?>)mapEntry).getValue();
    }

}
