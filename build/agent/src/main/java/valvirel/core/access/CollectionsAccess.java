/*
 * Exposes java.util.Collections helpers on Object-typed arguments. emptyEnumeration prefers
 * Collections.emptyEnumeration() through a MethodAccess handle and falls back to a local shared
 * empty enumeration when that handle reports it is not supported.
 */
package valvirel.core.access;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;

import valvirel.core.utils.MethodAccess;

public class CollectionsAccess
    extends Access {
    private static CollectionsAccess access;

    public static void install(CollectionsAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static CollectionsAccess get() {
        return access;
    }

    public Object emptyMap() {
        return Collections.emptyMap();
    }

    /**
     * The argument must be a Map; anything else fails with ClassCastException at the cast.
     */
    public Object unmodifiableMap(Object map) {
        return Collections.unmodifiableMap((Map)map);
    }

    public Enumeration enumeration(Object collection) {
        return Collections.enumeration((Collection)collection);
    }

    public Enumeration enumerationFromArray(Object[] array) {
        // Arrays.asList wraps the array without copying, so writes to the array made while
        // enumerating show up in the enumeration.
        return Collections.enumeration(Arrays.asList(array));
    }
    
    private static final MethodAccess<Enumeration<?>> COLLECTIONS_EMPTY_ENUMERATION = 
        new MethodAccess<Enumeration<?>>(
            "java/util/Collections.emptyEnumeration()Ljava/util/Enumeration;");
    
    /**
     * Holds no state, so the single EMPTY_ENUMERATION instance can be shared by every caller.
     */
    static class EmptyEnumeration<E> implements Enumeration<E> {
        static final EmptyEnumeration<Object> EMPTY_ENUMERATION = 
            new EmptyEnumeration<Object>();
        
        public boolean hasMoreElements() {
            return false;
        }

        public E nextElement() {
            throw new NoSuchElementException();
        }
    }
    
    public Enumeration emptyEnumeration() {
        if (COLLECTIONS_EMPTY_ENUMERATION.isSupported()) {
            // Null receiver because Collections.emptyEnumeration() is static.
            return COLLECTIONS_EMPTY_ENUMERATION.invoke(null);
        } else {
            // Collections.emptyEnumeration() is not available on this runtime.
            return EmptyEnumeration.EMPTY_ENUMERATION;
        }
    }
}
