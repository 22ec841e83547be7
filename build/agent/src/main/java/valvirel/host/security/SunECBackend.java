/*
 * Wraps SunEC elliptic-curve entry points (key-pair generation, ECDSA signing and verification,
 * ECDH key derivation) in MethodAccess handles, choosing among method signatures that differ
 * between JRE versions. initNativeMethods resolves them once and publishes them through the
 * volatile ready flag; the key-pair methods and useFullImplementation trigger it. Key pairs come
 * back either as encoded byte arrays or as long values. For the long form, the bytes are parked in
 * a per-thread linked list under a synthetic address. getEncodedBytes later takes them back out
 * and removes the entry, so each address can be redeemed once, on the thread that created it.
 */
package valvirel.host.security;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.zones.utils.ClassUtils;

/**
 * Provide access to sun.security.ec.SunEC
 */
public final class SunECBackend {

    /**
     * Sent as the trailing int argument when the five-parameter signDigest exists and the caller
     * gives no timing value.
     */
    private static final int NO_TIMING = 0;

    /**
     * Written last in initNativeMethods; because it is volatile, a thread that reads true also
     * sees the handles and flags assigned before it.
     */
    private static volatile boolean ready = false;

    private static boolean useFullImplementation;

    private static MethodAccess signDigest;
    private static boolean signDigestWithTimingParam;
    private static MethodAccess verifySignedDigest;
    private static MethodAccess deriveKey;

    private static GenerateKeyPairType hostType;
    private static MethodAccess generateECKeyPairObject;
    private static MethodAccess generateECKeyPairLong;
    private static MethodAccess getEncodedBytes;

    /**
     * Starts at 1 and is pre-incremented, so the first address handed out is 2.
     */
    private static long nextAddress = 1L;

    /**
     * Keyed weakly by Thread, so a thread's pending entries can be dropped once its Thread object
     * is unreachable; created lazily by getEncodedBytesCache.
     */
    private static Map<Thread, EncodedBytes> encodedBytesCache;

    public static enum GenerateKeyPairType {
        OBJECT, LONG
    }

    /**
     * Node of a doubly linked per-thread list; the map holds the head, and prev and next link the
     * rest.
     */
    static final class EncodedBytes {

        public final long address;
        public final byte[] bytes;
        public EncodedBytes prev;
        public EncodedBytes next;

        EncodedBytes(long address, byte[] bytes) {
            this.address = address;
            this.bytes = bytes;
        }
    }

    private static void initNativeMethods() {
        if (ready) {
            return;
        }
        FieldAccess fullImpl;

        fullImpl = new FieldAccess(ClassUtils.getExtClassLoader(), "sun/security/ec/SunEC.useFullImplementation");
        // When the field is absent, the flag defaults to false instead of failing.
        useFullImplementation = fullImpl.isSupported() ? fullImpl.getBoolean(null) : false;

        // The key-pair signature is chosen first, then signing. Verify and derive each have a
        // single accepted signature.
        initGenerateKeyPairMethod();

        initSignDigestMethod();

        verifySignedDigest =
                new MethodAccess(ClassUtils.getExtClassLoader(),
                        "sun/security/ec/ECDSASignature.verifySignedDigest([B[B[B[B)Z");
        testAccess(verifySignedDigest);

        deriveKey =
                new MethodAccess(ClassUtils.getExtClassLoader(), "sun/security/ec/ECDHKeyAgreement.deriveKey([B[B[B)[B");
        testAccess(deriveKey);

        ready = true;
    }

    private static void initGenerateKeyPairMethod() {
        MethodAccess access =
                new MethodAccess(ClassUtils.getExtClassLoader(),
                        "sun/security/ec/ECKeyPairGenerator.generateECKeyPair(I[B[B)[Ljava/lang/Object;");
        // The Object[] form is preferred. The long[] form is tried only if it is missing, and it
        // also needs getEncodedBytes(long) to turn each returned long into bytes.
        if (access.isSupported()) {
            hostType = GenerateKeyPairType.OBJECT;
            generateECKeyPairObject = access;
            return;
        }

        access =
                new MethodAccess(ClassUtils.getExtClassLoader(),
                        "sun/security/ec/ECKeyPairGenerator.generateECKeyPair(I[B[B)[J");
        if (access.isSupported()) {
            hostType = GenerateKeyPairType.LONG;
            generateECKeyPairLong = access;

            access =
                    new MethodAccess(ClassUtils.getExtClassLoader(),
                            "sun/security/ec/ECKeyPairGenerator.getEncodedBytes(J)[B");
            if (access.isSupported()) {
                getEncodedBytes = access;
                return;
            }
        }

        // Reached when neither form is usable, or when the long[] form exists without
        // getEncodedBytes; in that second case hostType is already LONG.
        BuiltInSelfTest.CRYPTO.fail("Unknown ECKeyPairGenerater method");
    }

    private static void initSignDigestMethod() {
        MethodAccess impl =
                new MethodAccess(ClassUtils.getExtClassLoader(),
                        "sun/security/ec/ECDSASignature.signDigest([B[B[B[B)[B");
        boolean withTimingParam = false;
        // Tries the four-array form first, then the form with a trailing int; the flag records
        // which one, so callers build argument arrays of the right length.
        if (!impl.isSupported()) {
            impl =
                    new MethodAccess(ClassUtils.getExtClassLoader(),
                            "sun/security/ec/ECDSASignature.signDigest([B[B[B[BI)[B");
            withTimingParam = true;
        }
        testAccess(impl);

        signDigest = impl;
        signDigestWithTimingParam = withTimingParam;
    }

    private static void testAccess(MethodAccess access) {
        if (!access.isSupported()) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("Cannot access elliptic curve cryptography libraries");
        }
    }

    public static boolean useFullImplementation() {
        initNativeMethods();
        return useFullImplementation;
    }

    public static Object[] generateECKeyPairToObject(int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        initNativeMethods();
        // OBJECT results are already byte arrays, while LONG results are converted. If hostType is
        // still null after a failed lookup, a bare GeneralSecurityException is thrown.
        if (hostType == GenerateKeyPairType.OBJECT) {
            return generateECKeyPairObject(keySize, encodedParams, seed);
        } else if (hostType == GenerateKeyPairType.LONG) {
            return generateECKeyPairLongToObject(keySize, encodedParams, seed);
        }
        BuiltInSelfTest.CRYPTO.failIfEnabled("Unknow generateECKeyPair type");
        throw new GeneralSecurityException();
    }

    private static Object[] generateECKeyPairLongToObject(int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        try {
            // Each long in the result is passed to the JRE's getEncodedBytes, giving the two byte
            // arrays in the same order. Failures other than GeneralSecurityException are first
            // reported to the CRYPTO self-test; every failure leaves as a new
            // GeneralSecurityException without a cause.
            long[] pair = (long[]) generateECKeyPairLong.invoke(null, Integer.valueOf(keySize), encodedParams, seed);
            byte[] first = (byte[]) getEncodedBytes.invoke(null, Long.valueOf(pair[0]));
            byte[] second = (byte[]) getEncodedBytes.invoke(null, Long.valueOf(pair[1]));
            return new Object[] {first, second};
        } catch (Exception failed) {
            if (!(failed instanceof GeneralSecurityException)) {
                BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            }
            throw new GeneralSecurityException();
        }
    }

    private static Object[] generateECKeyPairObject(int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        Object[] keyPair =
                (Object[]) generateECKeyPairObject.invoke(null, Integer.valueOf(keySize), encodedParams, seed);
        // The element-type check runs only when the CRYPTO self-test is enabled; a null result and
        // null elements pass it.
        if (BuiltInSelfTest.CRYPTO.isEnabled() && keyPair != null) {
            for (Object element : keyPair) {
                if (element != null && !(element instanceof byte[])) {
                    BuiltInSelfTest.CRYPTO.fail("Invalid key-pair element type '" + element.getClass()
                            + "', expected type 'byte[]' or null");
                }
            }
        }
        return keyPair;
    }

    /**
     * This method, verifySignedDigest and deriveKey do not call initNativeMethods, so they rely on
     * an earlier key-pair or useFullImplementation call having resolved the handles.
     */
    public static byte[] signDigest(byte[] digest, byte[] s, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        Object[] params;
        // The int constant is boxed to Integer to fit the trailing int parameter.
        if (signDigestWithTimingParam) {
            params = new Object[] {digest, s, encodedParams, seed, NO_TIMING};
        } else {
            params = new Object[] {digest, s, encodedParams, seed};
        }
        return (byte[]) signDigest.invoke(null, params);
    }

    public static byte[] signDigestWithTiming(byte[] digest, byte[] s, byte[] encodedParams, byte[] seed, int timing)
            throws GeneralSecurityException {
        Object[] params;
        if (signDigestWithTimingParam) {
            params = new Object[] {digest, s, encodedParams, seed, timing};
        } else {
            // With the four-parameter form, the caller's timing value is dropped.
            params = new Object[] {digest, s, encodedParams, seed};
        }
        return (byte[]) signDigest.invoke(null, params);
    }

    public static boolean verifySignedDigest(byte[] signature, byte[] digest, byte[] w, byte[] encodedParams)
            throws GeneralSecurityException {
        return (Boolean) verifySignedDigest.invoke(null, signature, digest, w, encodedParams);
    }

    public static byte[] deriveKey(byte[] s, byte[] w, byte[] encodedParams) throws GeneralSecurityException {
        return (byte[]) deriveKey.invoke(null, s, w, encodedParams);
    }

    private static Map<Thread, EncodedBytes> getEncodedBytesCache() {
        Map<Thread, EncodedBytes> cache = encodedBytesCache;
        // The unlocked read avoids taking the class lock once the map exists; the second read
        // under the lock keeps two threads from each creating a map.
        if (cache == null) {
            synchronized (SunECBackend.class) {
                cache = encodedBytesCache;
                if (cache == null) {
                    // The map wrapper is synchronized, and its callers here also hold the class
                    // lock.
                    encodedBytesCache = cache = Collections.synchronizedMap(new WeakHashMap<Thread, EncodedBytes>());
                }
            }
        }
        return cache;
    }

    public static long[] generateECKeyPairToLong(int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        initNativeMethods();
        if (hostType == GenerateKeyPairType.OBJECT) {
            // In both branches the returned longs are cache addresses: OBJECT results are stored
            // directly, and LONG results are first turned into bytes and then stored.
            return generateECKeyPairObjectToLong(keySize, encodedParams, seed);
        } else if (hostType == GenerateKeyPairType.LONG) {
            return generateECKeyPairLong(keySize, encodedParams, seed);
        }
        BuiltInSelfTest.CRYPTO.failIfEnabled("Unknow generateECKeyPair type");
        throw new GeneralSecurityException();
    }

    private static long[] generateECKeyPairLong(int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        try {
            long[] address =
                    (long[]) generateECKeyPairLong.invoke(null, Integer.valueOf(keySize), encodedParams, seed);
            byte[] first = (byte[]) getEncodedBytes.invoke(null, Long.valueOf(address[0]));
            byte[] second = (byte[]) getEncodedBytes.invoke(null, Long.valueOf(address[1]));
            // The JRE's array is reused: each of its values is overwritten with the cache address
            // of the matching bytes.
            address[0] = addEncodedBytesToCache(first);
            address[1] = addEncodedBytesToCache(second);
            return address;
        } catch (Exception failed) {
            if (!(failed instanceof GeneralSecurityException)) {
                BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            }
            throw new GeneralSecurityException();
        }
    }

    private static long[] generateECKeyPairObjectToLong(int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {
        try {
            Object[] bytes =
                    (Object[]) generateECKeyPairObject.invoke(null, Integer.valueOf(keySize), encodedParams, seed);
            // A null element is stored as a null byte array; a wrong element type or a result with
            // fewer than two elements ends in the GeneralSecurityException below.
            long firstLong = addEncodedBytesToCache((byte[]) bytes[0]);
            long secondLong = addEncodedBytesToCache((byte[]) bytes[1]);
            return new long[] {firstLong, secondLong};
        } catch (Exception failed) {
            if (!(failed instanceof GeneralSecurityException)) {
                BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            }
            throw new GeneralSecurityException();
        }
    }

    // Stores the bytes in the current thread's list and hands out a fake address for later lookup.
    private static synchronized long addEncodedBytesToCache(byte[] bytes) {
        Map<Thread, EncodedBytes> cache = getEncodedBytesCache();
        Thread thread = Thread.currentThread();
        // The map holds the head of this thread's list. Example with the counter at 1: three calls
        // on a fresh thread give addresses 2, 3 and 4. Address 2 becomes the head and 3 is linked
        // after it; then 4 goes between them, giving the order 2, 4, 3.
        EncodedBytes prev = cache.get(thread);
        long address = nextAddress();
        EncodedBytes next = new EncodedBytes(address, bytes);
        if (prev == null) {
            cache.put(thread, next);
        } else {
            // New nodes are spliced in right after the head, so the head stays fixed until it is
            // itself taken out.
            next.next = prev.next;
            if (prev.next != null) {
                prev.next.prev = next;
            }
            prev.next = next;
            next.prev = prev;
        }
        return address;
    }

    private static long nextAddress() {
        return ++nextAddress;
    }

    /**
     * Walks only the calling thread's list, so an address made on another thread is not found. A
     * match is unlinked before its bytes are returned, so a second lookup of the same address
     * fails. Example: with the list 2, 4, 3, looking up 2 makes 4 the new head, and looking up 3
     * then unlinks it from 4.
     */
    public static synchronized byte[] getEncodedBytes(long address) throws GeneralSecurityException {
        Map<Thread, EncodedBytes> cache = getEncodedBytesCache();
        Thread thread = Thread.currentThread();
        EncodedBytes first = cache.get(thread);
        for (EncodedBytes current = first; current != null; current = current.next) {
            if (current.address == address) {
                // Removing the head updates the map entry, or deletes it when the list becomes
                // empty; an inner node is bypassed through its neighbours' links.
                if (current == first) {
                    EncodedBytes newFirst = current.next;
                    if (newFirst == null) {
                        cache.remove(thread);
                    } else {
                        cache.put(thread, newFirst);
                    }
                } else {
                    current.prev.next = current.next;
                    if (current.next != null) {
                        current.next.prev = current.prev;
                    }
                }
                return current.bytes;
            }
        }
        // Reached for an address that is unknown, already redeemed or created on another thread.
        BuiltInSelfTest.CRYPTO.failIfEnabled("getEncodedBytes did not find address");
        throw new GeneralSecurityException();
    }
}
