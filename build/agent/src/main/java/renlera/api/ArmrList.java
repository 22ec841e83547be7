package renlera.api;

import renlera.api.core.ArmrObjectIterator;

import java.util.Arrays;

/**
 * An immutable list of values. Lists with equal elements in the same order are equal.
 */
public final class ArmrList implements ArmrObject {

    public static final ArmrList EMPTY = new ArmrList();

    private final ArmrObject[] elements;

    public ArmrList(ArmrObject... elements) {
        this.elements = elements.clone();
    }

    public ArmrInteger size() {
        return new ArmrInteger(elements.length);
    }

    public ArmrBoolean isEmpty() {
        return elements.length == 0 ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    public ArmrBoolean contains(ArmrObject value) {
        for (ArmrObject element : elements) {
            if (element == null ? value == null : element.equals(value)) {
                return ArmrBoolean.TRUE;
            }
        }
        return ArmrBoolean.FALSE;
    }

    /**
     * Each call starts a new iterator at the first element.
     */
    public ArmrObjectIterator getObjectIterator() {
        return new ArmrObjectIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return next < elements.length ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
            }

            @Override
            public ArmrObject next() {
                if (next >= elements.length) {
                    throw new java.util.NoSuchElementException();
                }
                return elements[next++];
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrList && Arrays.equals(elements, ((ArmrList) other).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return Arrays.toString(elements);
    }
}
