/*
 * Steps through a java.util.Iterator held as Object. Callers must check hasNext before each next,
 * because next throws NoSuchElementException once the elements run out.
 */
package valvirel.handle.access;

import java.util.Iterator;

import valvirel.core.access.IteratorAccess;

public final class GuestIteratorAccess extends IteratorAccess {

    @Override
    public boolean hasNext(Object object) {
        return ((Iterator<?>) object).hasNext();
    }

    @Override
    public Object next(Object object) {
        return ((Iterator<?>) object).next();
    }

}
