package valvirel.host;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The elements of several enumerations, one after the other; BootstrapClassLoader joins its resource
 * lookups with it.
 */
final class CompoundEnumeration<E> implements Enumeration<E> {
    private final Enumeration<E>[] parts;
    private int index;

    CompoundEnumeration(Enumeration<E>[] parts) {
        this.parts = parts;
    }

    @Override
    public boolean hasMoreElements() {
        for (; index < parts.length; index++) {
            if (parts[index] != null && parts[index].hasMoreElements()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public E nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return parts[index].nextElement();
    }
}
