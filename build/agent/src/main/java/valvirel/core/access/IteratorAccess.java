package valvirel.core.access;

import java.util.Iterator;

/**
 * Iterator operations on iterators passed as Object.
 */
public class IteratorAccess extends Access {

  private static IteratorAccess access;

  public static void install(final IteratorAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static IteratorAccess get() {
    return access;
  }

  public boolean hasNext(final Object iterator) {
    return ((Iterator<?>) iterator).hasNext();
  }

  public Object next(final Object iterator) {
    return ((Iterator<?>) iterator).next();
  }
}
