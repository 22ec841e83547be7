/*
 * Maps statement objects to their SQL text in a synchronized WeakIdentityHashMap. put keeps the
 * first text stored for a statement, and only remove lets a later put replace it.
 */
package valvirel.core.jaf.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

public class WeakMapOfStatementQueries {

    private final Map<Object, String> map = Collections.synchronizedMap(new WeakIdentityHashMap<Object, String>());

    public void put(Object statement, String sql) {
        if (map.get(statement) == null) {
            map.put(statement, sql);
        }
    }

    public String get(Object statement) {
        return map.get(statement);
    }

    public void remove(Object statement) {
        map.remove(statement);
    }

}
