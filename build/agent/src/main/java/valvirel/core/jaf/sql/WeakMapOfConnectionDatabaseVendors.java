package valvirel.core.jaf.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

/**
 * Maps connection objects to vendors. Each access is synchronized separately.
 */
public class WeakMapOfConnectionDatabaseVendors {

    private final Map<Object, DatabaseVendor> map = Collections.synchronizedMap(new WeakIdentityHashMap<Object, DatabaseVendor>());

    /**
     * Puts value in Vendor map, using given connection as the key.
     * If an object with matching identity was already added to this classes hashmap, it will not be replaced.
     *
     * @param connection the connection used as the key
     * @param databaseVendor the vendor stored for the connection
     */
    public void put(Object connection, DatabaseVendor databaseVendor) {
        // The first vendor stored for a connection is kept. A null vendor reads as absent, so a
        // later put replaces it.
        if (map.get(connection) == null) {
            map.put(connection, databaseVendor);
        }
    }

    public DatabaseVendor get(Object connection) {
        return map.get(connection);
    }

}
