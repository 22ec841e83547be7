/*
 * Builds an immutable wrapper around a java.security.cert.TrustAnchor from serialized inputs. The
 * public key arrives as a KeyStruct, and a certificate or CA name as DER bytes. Each init overload
 * converts its inputs through HostSerialUtils and calls the matching TrustAnchor constructor. The
 * private constructor keeps those factories as the only way to create an instance.
 */
package valvirel.host.net.ssl;

import java.security.cert.TrustAnchor;

/** TrustAnchor immutable object. */
public class TrustAnchorBackend {
    /**
     * Final and set only once in the private constructor, so the wrapped anchor is fixed for the
     * life of this object.
     */
    public final TrustAnchor anchor;

    private TrustAnchorBackend(TrustAnchor anchor) {
        this.anchor = anchor;
    }

    /** @see java.security.cert.TrustAnchor#TrustAnchor(java.lang.String, java.security.PublicKey, byte[]) */
    public static TrustAnchorBackend init(String caName, KeyStruct pubKeyStruct, byte[] nameConstraints) {
        // TrustAnchor rejects a null caName with NullPointerException and an empty one with
        // IllegalArgumentException. A null nameConstraints means the anchor places no name
        // constraints.
        final TrustAnchor anchor = new TrustAnchor(
                caName, HostSerialUtils.toPublicKey(pubKeyStruct), nameConstraints);
        return new TrustAnchorBackend(anchor);
    }

    /** @see java.security.cert.TrustAnchor#TrustAnchor(javax.security.auth.x500.X500Principal, java.security.PublicKey, byte[]) */
    public static TrustAnchorBackend init(byte[] caDerData, KeyStruct pubKeyStruct, byte[] nameConstraints) {
        // The CA name is decoded from DER into an X500Principal instead of being parsed from a
        // string as in the overload above.
        final TrustAnchor anchor = new TrustAnchor(
                HostSerialUtils.toX500Principal(caDerData),
                HostSerialUtils.toPublicKey(pubKeyStruct),
                nameConstraints);
        return new TrustAnchorBackend(anchor);
    }

    /** @see java.security.cert.TrustAnchor#TrustAnchor(java.security.cert.X509Certificate, byte[]) */
    public static TrustAnchorBackend init(byte[] certificateData, byte[] nameConstraints) {
        // Builds the anchor from a whole certificate, whose subject and key become the trusted
        // name and key. Undecodable name constraints make TrustAnchor throw
        // IllegalArgumentException.
        final TrustAnchor anchor = new TrustAnchor(
                HostSerialUtils.toX509Certificate(certificateData), nameConstraints);
        return new TrustAnchorBackend(anchor);
    }
}
