package valvirel.host.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * x509 key manager as a backend for a delegation to a guest implementation instance.
 */
public class KeyManagerImpl implements X509KeyManager {
    private final KeyManagerAccessor accessor;

    /**
     * Guest extends this for an intrinsified method implementation. Issuers cross as serialized
     * principals, and a socket as the guest socket registered for it in ImplToImplCache (null
     * when there is none).
     */
    public abstract static class KeyManagerAccessor {
        private KeyManagerImpl backend;

        public abstract String[] getClientAliases(String keyType, byte[][] issuers);
        public abstract String chooseClientAlias(String[] keyType, byte[][] issuers, Object socket);
        public abstract String[] getServerAliases(String keyType, byte[][] issuers);
        public abstract String chooseServerAlias(String keyType, byte[][] issuers, Object socket);
        public abstract byte[][] getCertificateChain(String alias);
        public abstract KeyStruct getPrivateKey(String alias);

        /**
         * Creates one backend per accessor on first use and reuses it. This is unsynchronized, so
         * concurrent first calls can each create one.
         */
        KeyManagerImpl getBackend() {
            if (backend == null) {
                backend = new KeyManagerImpl(this);
            }
            return backend;
        }
    }

    KeyManagerImpl(KeyManagerAccessor accessor) {
        this.accessor = accessor;
    }

    private static Object toGuestSocket(Socket socket) {
        return (socket != null) ? ImplToImplCache.get(socket) : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return accessor.getClientAliases(keyType, HostSerialUtils.toBytes(issuers));
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return accessor.chooseClientAlias(keyType, HostSerialUtils.toBytes(issuers), toGuestSocket(socket));
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return accessor.getServerAliases(keyType, HostSerialUtils.toBytes(issuers));
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return accessor.chooseServerAlias(keyType, HostSerialUtils.toBytes(issuers), toGuestSocket(socket));
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return HostSerialUtils.toX509Certificates(accessor.getCertificateChain(alias));
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // The guest sends the key as a PKCS#8 KeyStruct, rebuilt here on every call.
        KeyStruct key = accessor.getPrivateKey(alias);
        return (key != null) ? HostSerialUtils.toPrivateKey(key) : null;
    }
}
