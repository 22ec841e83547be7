package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

/**
 * Map operations on maps passed as Object; the guest library installs its own subclass.
 */
public class MapAccess extends Access {

  private static MapAccess access;

  public static void install(final MapAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static MapAccess get() {
    return access;
  }

  @SuppressWarnings("unchecked")
  public Object put(final Object map, final Object key, final Object value) {
    return ((Map<Object, Object>) map).put(key, value);
  }

  /** Returns an iterator over the entry set of the given map. */
  public Object entrySetIterator(final Object map) {
    return ((Map<?, ?>) map).entrySet().iterator();
  }

  public boolean isEmpty(final Object map) {
    return ((Map<?, ?>) map).isEmpty();
  }

  public Object newHashMap(final int size) {
    return new HashMap<Object, Object>(size);
  }

  public int size(final Object map) {
    return ((Map<?, ?>) map).size();
  }
}
