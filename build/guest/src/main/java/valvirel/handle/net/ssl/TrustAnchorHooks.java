/*
 * Keeps a host TrustAnchorBackend beside each guest TrustAnchor. The three init methods, tied by
 * @ExitHookFor to the three TrustAnchor constructor descriptors, build a backend from the
 * constructor arguments and store it in the anchor's Tag. Keys, principals and certificates are
 * serialized to bytes through GuestSerialUtils first. getBackend and getBackends later read that
 * reference back. Class initialization throws UnsupportedOperationException unless
 * TLSUpgradeBackend reports TLS upgrade on and the JRE is Java 6 or older.
 */
package valvirel.handle.net.ssl;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.TrustAnchorBackend;

public class TrustAnchorHooks {

    static {
        // ensure that runtime is in the right state (Java6-)
        if (TLSUpgradeBackend.isTLSUpgrade() == false || BootInfo.getJRE().isJava6Minus() == false) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    /**
     * A null set gives null. Otherwise the array follows the set's iteration order and each slot
     * holds getBackend of one anchor, so a two-anchor set yields a two-element array.
     */
    public static TrustAnchorBackend[] getBackends(Set<TrustAnchor> anchors) {
        if (anchors == null) {
            return null;
        }
        TrustAnchorBackend[] backends = new TrustAnchorBackend[anchors.size()];
        Iterator<TrustAnchor> iterator = anchors.iterator();
        for (int i = 0; i < backends.length; i++) {
            TrustAnchor next = iterator.next();
            backends[i] = getBackend(next);
        }
        return backends;
    }

    /**
     * The result is whatever an init hook stored in the anchor's Tag. An anchor without a Tag is
     * reported to the CRYPTO self-test and then raises UnsupportedOperationException.
     */
    public static TrustAnchorBackend getBackend(TrustAnchor anchor) {
        if (anchor == null) {
            return null;
        }
        // get tag
        Tag tag = TagAccessor.getTag(anchor);
        if (tag == null) {
            // this should never happen
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        return (TrustAnchorBackend) tag.reference;
    }

    @ExitHookFor(method = "java/security/cert/TrustAnchor.<init>(Ljava/lang/String;Ljava/security/PublicKey;[B)V")
    public static void init(Tag tag, TrustAnchor ref, String caName, PublicKey pubKey, byte[] nameConstraints) {
        // The CA name goes to the host as a String and the key as bytes; nameConstraints is passed
        // unchanged.
        TrustAnchorBackend backend = TrustAnchorBackend.init(caName, GuestSerialUtils.toBytes(pubKey), nameConstraints);
        tag.reference = backend;
        return;
    }

    @ExitHookFor(method = "java/security/cert/TrustAnchor.<init>(Ljavax/security/auth/x500/X500Principal;Ljava/security/PublicKey;[B)V")
    public static void init(Tag tag, TrustAnchor ref, X500Principal principal, PublicKey pubKey, byte[] nameConstraints) {
        TrustAnchorBackend backend = TrustAnchorBackend.init(GuestSerialUtils.toBytes(principal),
                GuestSerialUtils.toBytes(pubKey), nameConstraints);
        tag.reference = backend;
        return;
    }

    @ExitHookFor(method = "java/security/cert/TrustAnchor.<init>(Ljava/security/cert/X509Certificate;[B)V")
    public static void init(Tag tag, TrustAnchor ref, X509Certificate cert, byte[] nameConstraints) {
        // When HostSerialUtils.isFakeTestObject is true for the certificate, no backend is built
        // and tag.reference is left as it was.
        if (HostSerialUtils.isFakeTestObject(cert) == false) {
            TrustAnchorBackend backend = TrustAnchorBackend.init(GuestSerialUtils.toBytes(cert), nameConstraints);
            tag.reference = backend;
        }
        return;
    }

}
