package renlera.java;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;

/**
 * Caches resolved members per code block. All entries, for every code block, are dropped once
 * CodeBlockTrampoline reports a newer timestamp than the last one seen.
 */
final class CachedMembers<T> {
    private volatile long lastTime;
    private ConcurrentHashMap<CodeImpl, ConcurrentHashMap<Object, Descriptor<T>>> cachedMembers;

    CachedMembers() {
        // MIN_VALUE makes the first timestamp compare newer, so the outer map is created before
        // its first use.
        lastTime = Long.MIN_VALUE;
    }

    /**
     * Returns null when no code block is current, so nothing is cached outside one. With
     * initialize false, it also returns null for a code block that has no entries yet.
     */
    private ConcurrentHashMap<Object, Descriptor<T>> currentMap(boolean initialize) {
        CodeImpl codeImpl = CodeBlockTrampoline.currentCodeImpl();
        if(codeImpl==null)
            return null ;

        long currentTime = CodeBlockTrampoline.getCurrentTimeStamp();
        if(lastTime<currentTime) {
            cachedMembers = new ConcurrentHashMap<CodeImpl, ConcurrentHashMap<Object, Descriptor<T>>>();
            lastTime = currentTime;
        }

        ConcurrentHashMap<Object, Descriptor<T>> members = cachedMembers.get(codeImpl);
        if(members!=null)
            return members;

        if(initialize) {
            members = new ConcurrentHashMap<Object, Descriptor<T>>();
            cachedMembers.put(codeImpl, members);
        }
        return members;
    }

    T findMember(String symbol) {
        ConcurrentHashMap<Object, Descriptor<T>> members = currentMap(false);
        if(members != null) {
            Descriptor<T> desc = members.get(symbol);

            if(desc!=null && desc.symbol.equals(symbol))
                return desc.member;

        }
        return null;
    }

    /**
     * Returns the member it was given even when nothing was stored, so callers can use the result
     * either way.
     */
    T saveMember(String symbol, T member) {
        ConcurrentHashMap<Object, Descriptor<T>> members = currentMap(true);
        if(members != null) {
            members.put(symbol, new Descriptor<T>(symbol, member));
        }
        return member;
    }

    /**
     * An entry keyed by a Class holds a chain of descriptors, one per symbol, searched in order.
     */
    T findMember(Class<?> clazz, String symbol) {
        ConcurrentHashMap<Object, Descriptor<T>> members = currentMap(false);
        if(members != null) {
            Descriptor<T> desc = members.get(clazz);
            while(desc!=null) {
                if(desc.symbol.equals(symbol))
                    return desc.member;
                desc = desc.next;
            }

        }
        return null;
    }

    /**
     * Appends under the map's lock. Saving a symbol that is already present adds a second link,
     * and lookups return the first one.
     */
    T saveMember(Class<?> clazz, String symbol, T member) {
        ConcurrentHashMap<Object, Descriptor<T>> members = currentMap(true);
        if(members != null) {
            synchronized(members) {
                Descriptor<T> desc = members.get(clazz);
                if(desc != null) {
                    do {
                        if(desc.next == null) {
                            desc.next = new Descriptor<T>(symbol, member);
                            break;
                        }
                        desc = desc.next;
                    } while(desc != null);
                } else {
                    desc = new Descriptor<T>(symbol, member);
                    members.put(clazz, desc);
                }
            }
        }
        return member;
    }

    private static final class Descriptor<T> {
        /**
         * Volatile so readers walking the chain without the lock see links appended by saveMember.
         */
        volatile Descriptor<T> next;
        final String symbol;
        final T member;

        Descriptor(String symbol, T member) {
            this.symbol = symbol;
            this.member = member;
        }
    }
}
