/*
 * Supplies java.util.Collections helpers to callers that pass collections as Object, by casting
 * and delegating. The empty enumeration is resolved through a MethodAccess descriptor for
 * Collections.emptyEnumeration. When that method is reported unsupported, a private singleton
 * Enumeration is returned instead.
 */
package valvirel.handle.access;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.utils.MethodAccess;

final class GuestCollectionsAccess extends CollectionsAccess {

	@Override
  public Object emptyMap() {
        return Collections.emptyMap();
    }

	@Override
    public Object unmodifiableMap(Object map) {
        return Collections.unmodifiableMap((Map<?, ?>) map);
    }

	@Override
    public Enumeration enumeration(Object c) {
        return Collections.enumeration((Collection<?>)c);
    }

	@Override
    public Enumeration enumerationFromArray(Object[] a) {
        // Arrays.asList wraps the array without copying it, so the enumeration sees element
        // changes made to the array afterwards.
        return Collections.enumeration(Arrays.asList(a));
    }

    /**
     * Descriptor in JVM internal form: the owner class, then the method name, then a signature
     * taking no arguments and returning Enumeration.
     */
    private static final MethodAccess<Enumeration<?>> COLLECTIONS_EMPTY_ENUMERATION = new MethodAccess<>("java/util/Collections.emptyEnumeration()Ljava/util/Enumeration;");

    /**
     * Fallback enumeration that never holds an element. Because of that, one shared instance can
     * serve every element type.
     */
    private static class EmptyEnumeration<E> implements Enumeration<E> {

        private static final EmptyEnumeration<Object> EMPTY_ENUMERATION = new EmptyEnumeration<>();

        @Override
        public boolean hasMoreElements() {
            return false;
        }

        @Override
        public E nextElement() {
            throw new NoSuchElementException();
        }

    }

	@Override
    public Enumeration emptyEnumeration() {
        // The fallback is used only when the descriptor cannot be invoked, so callers receive an
        // empty Enumeration in either case.
        if (COLLECTIONS_EMPTY_ENUMERATION.isSupported()) {
            return COLLECTIONS_EMPTY_ENUMERATION.invoke(null);
        }
        return EmptyEnumeration.EMPTY_ENUMERATION;
    }

}
