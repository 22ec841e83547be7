package valvirel.core.access;

import java.util.Map;

/**
 * Map.Entry reads on entries passed as Object, such as those from MapAccess.entrySetIterator.
 */
public class MapEntryAccess extends Access {

  private static MapEntryAccess access;

  public static void install(final MapEntryAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static MapEntryAccess get() {
    return access;
  }

  public Object getKey(final Object mapEntry) {
    return ((Map.Entry<?, ?>) mapEntry).getKey();
  }

  public Object getValue(final Object mapEntry) {
    return ((Map.Entry<?, ?>) mapEntry).getValue();
  }
}
