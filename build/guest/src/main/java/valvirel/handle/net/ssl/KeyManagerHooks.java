package valvirel.handle.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import valvirel.host.net.ssl.KeyManagerImpl;
import valvirel.host.net.ssl.KeyStruct;

/**
 * Lets the host side call a guest KeyManager, with issuers and certificates passed as bytes.
 */
public class KeyManagerHooks {

    /**
     * Adapts a guest KeyManager to the host accessor. Only X509KeyManager instances are consulted;
     * for any other manager every method returns null.
     */
    public static class KeyManagerAccessorImpl extends KeyManagerImpl.KeyManagerAccessor {

        private final KeyManager manager;

        KeyManagerAccessorImpl(KeyManager keyManager) {
            manager = keyManager;
        }

        private static Principal[] toPrincipals(byte[][] issuers) {
            if (issuers == null) {
                return null;
            }
            Principal[] principals = new Principal[issuers.length];
            for (int i = 0; i < issuers.length; i++) {
                principals[i] = GuestSerialUtils.toPrincipal(issuers[i]);
            }
            return principals;
        }

        /**
         * The host hands over the guest socket registered for its own socket, which is null when
         * the host socket has none.
         */
        private static Socket toSocket(Object socket) {
            return (socket instanceof Socket) ? (Socket) socket : null;
        }

        public String[] getClientAliases(String keyType, byte[][] issuers) {
            if (manager instanceof X509KeyManager) {
                return ((X509KeyManager) manager).getClientAliases(keyType, toPrincipals(issuers));
            }
            return null;
        }

        public String chooseClientAlias(String[] keyType, byte[][] issuers, Object socket) {
            if (manager instanceof X509KeyManager) {
                return ((X509KeyManager) manager).chooseClientAlias(keyType, toPrincipals(issuers), toSocket(socket));
            }
            return null;
        }

        public String[] getServerAliases(String keyType, byte[][] issuers) {
            if (manager instanceof X509KeyManager) {
                return ((X509KeyManager) manager).getServerAliases(keyType, toPrincipals(issuers));
            }
            return null;
        }

        public String chooseServerAlias(String keyType, byte[][] issuers, Object socket) {
            if (manager instanceof X509KeyManager) {
                return ((X509KeyManager) manager).chooseServerAlias(keyType, toPrincipals(issuers), toSocket(socket));
            }
            return null;
        }

        public byte[][] getCertificateChain(String alias) {
            if (manager instanceof X509KeyManager) {
                return GuestSerialUtils.toBytes(((X509KeyManager) manager).getCertificateChain(alias));
            }
            return null;
        }

        public KeyStruct getPrivateKey(String alias) {
            if (manager instanceof X509KeyManager) {
                PrivateKey key = ((X509KeyManager) manager).getPrivateKey(alias);
                return SSLKeyStoreHooks.toKeyStruct(key);
            }
            return null;
        }

    }

    /**
     * A null manager gives null. Every call creates a new accessor, with no caching.
     */
    public static KeyManagerImpl.KeyManagerAccessor getAccessor(KeyManager keyManager) {
        if (keyManager == null) {
            return null;
        }
        return new KeyManagerAccessorImpl(keyManager);
    }

}
