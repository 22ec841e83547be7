package valvirel.host.net.ssl;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import valvirel.core.env.KeepClass;

/**
 * Maps an object of one side to the object that stands for it on the other (a host socket to its
 * guest socket, a guest listener to its host-facing wrapper). Neither side is kept alive by the map.
 */
@KeepClass
public final class ImplToImplCache {
    private static final Map<Object, WeakReference<Object>> MAP = new WeakHashMap<Object, WeakReference<Object>>();

    private ImplToImplCache() {
    }

    public static void add(Object key, Object value) {
        synchronized (MAP) {
            MAP.put(key, new WeakReference<Object>(value));
        }
    }

    /**
     * The object recorded for the key, or null when none is recorded or it has been collected.
     */
    public static Object get(Object key) {
        synchronized (MAP) {
            WeakReference<Object> ref = MAP.get(key);
            return ref == null ? null : ref.get();
        }
    }
}
