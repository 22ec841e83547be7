/*
 * Replaces javax.net.ssl.SSLContext behaviour with calls into a host-side SSLContextBackend. The
 * factory hooks getInstance and getDefault create a guest SSLContext through newContext, whose Tag
 * holds the backend. The instance hooks fetch that backend with getBackend and return its answer
 * in a ReturnAction. Host results are wrapped in guest objects: socket factories, server socket
 * factories and session contexts. Session contexts are cached per backend, so repeated calls can
 * return the same handle. The default context lives in a static field that getDefault fills lazily
 * and setDefault replaces.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.KeyManagerImpl;
import valvirel.host.net.ssl.SSLContextBackend;
import valvirel.host.net.ssl.SSLServerSocketFactoryBackend;
import valvirel.host.net.ssl.SSLSessionContextBackend;
import valvirel.host.net.ssl.SSLSocketFactoryBackend;
import valvirel.host.net.ssl.TrustManagerImpl;

@Inaccessible
public class SSLContextHooksJava4Plus {

    static {
        // If either check is false, loading the class fails with UnsupportedOperationException,
        // after the failure has been passed to BuiltInSelfTest.CRYPTO.failIfEnabled.
        if ((!TLSUpgradeBackend.isTLSUpgrade()) || (!BootInfo.getJRE().isJava6Minus())) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    /**
     * Allocates the guest SSLContext through UnsafeUtils.allocateInstance and binds it to the
     * backend through the object's tag. The instance hooks below read the backend only from that
     * reference, and getBackend throws if it is missing.
     */
    static private SSLContext newContext(SSLContextBackend backend) {
        SSLContext impl = (SSLContext) UnsafeUtils.allocateInstance(SSLContext.class);

        Tag tag = TagAccessor.getTag(impl);
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        tag.reference = backend;

        return impl;
    }

    /**
     * Holds the ready ReturnAction for getDefault, so after the first call the same answer is
     * returned until setDefault replaces it.
     */
    static private ReturnAction defaultContext;

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getDefault()Ljavax/net/ssl/SSLContext;")
    public static Action getDefault(Tag tag, Class<?> ignore) throws NoSuchAlgorithmException {

        // The backend default is requested only when nothing is cached, either from an earlier
        // getDefault or from setDefault.
        if (defaultContext == null) {
            SSLContextBackend backend = SSLContextBackend.getDefault();
            defaultContext = new ReturnAction(newContext(backend));
        }
        return defaultContext;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.setDefault(Ljavax/net/ssl/SSLContext;)V")
    public static Action setDefault(Tag tag, Class<?> ignore, SSLContext other) {

        // The guest context is wrapped once here and returned unchanged by later getDefault calls.
        // The hook answers the setDefault call itself with RETURN_VOID.
        defaultContext = new ReturnAction(other);
        return ReturnAction.RETURN_VOID;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getInstance(Ljava/lang/String;)Ljavax/net/ssl/SSLContext;")
    public static Action getInstance(Tag tag, Class<?> ignore, String protocol)
            throws NoSuchAlgorithmException
    {
        // Each call builds a new guest context around the backend returned for the protocol.
        SSLContextBackend backend = SSLContextBackend.getInstance(protocol);
        return new ReturnAction(newContext(backend));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getInstance(Ljava/lang/String;Ljava/security/Provider;)Ljavax/net/ssl/SSLContext;")
    public static Action getInstance(Tag tag, Class<?> ignore, String protocol, Provider provider)
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // checked that protocol and provider are OK
        if ((protocol == null) || (provider == null) || (provider.getName() == null)) {
            // A null protocol, provider or provider name is rejected before the backend is
            // consulted.
            throw new IllegalArgumentException("invalid provider");
        }

        // Only the provider's name is passed to the backend, so the backend resolves the provider
        // by name.
        SSLContextBackend backend = SSLContextBackend.getInstance(protocol,
                (provider != null) ? provider.getName() : null
        );
        return new ReturnAction(newContext(backend));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getInstance(Ljava/lang/String;Ljava/lang/String;)Ljavax/net/ssl/SSLContext;")
    public static Action getInstance(Tag tag, Class<?> ignore, String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // checked that provider is OK
        if (provider == null) {
            // A null provider name fails with IllegalArgumentException before any backend lookup.
            throw new IllegalArgumentException("missing provider");
        }

        try {
            SSLContextBackend backend = SSLContextBackend.getInstance(protocol, provider);
            return new ReturnAction(newContext(backend));
        }
        catch(NullPointerException failed) {
            // A NullPointerException from the backend becomes NoSuchProviderException only when
            // the protocol was null. Any other NullPointerException is rethrown unchanged.
            if (protocol == null) {
                throw new NoSuchProviderException("invalid provider");
            }
            throw failed;
        }
    }

    /**
     * Used by the instance hooks. A missing tag or a missing backend in the tag is an error here,
     * so callers use the result without a null check.
     */
    static SSLContextBackend getBackend(Tag tag) {
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }

        SSLContextBackend backend = (SSLContextBackend) tag.reference;
        if (backend == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("invalid tag ref");
            throw new UnsupportedOperationException("invalid tag ref");
        }

        return backend;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.init([Ljavax/net/ssl/KeyManager;[Ljavax/net/ssl/TrustManager;Ljava/security/SecureRandom;)V")
    public static Action init(Tag tag, SSLContext impl,
                              KeyManager[] keyMans, TrustManager[] trustMans,
                              SecureRandom secureRandom) throws KeyManagementException {

        // Each guest key manager and trust manager is converted to a host accessor in array order.
        // A null array stays null rather than becoming an empty one.
        KeyManagerImpl.KeyManagerAccessor[] keyAccessors = null;
        if (keyMans != null) {
            keyAccessors = new KeyManagerImpl.KeyManagerAccessor[keyMans.length];
            for (int i=0; i< keyMans.length; i++) {
                keyAccessors[i] = KeyManagerHooks.getAccessor(keyMans[i]);
            }
        }

        TrustManagerImpl.TrustManagerAccessor[] trustAccessors = null;
        if (trustMans != null) {
            trustAccessors = new TrustManagerImpl.TrustManagerAccessor[trustMans.length];
            for (int i=0; i< trustMans.length; i++) {
                trustAccessors[i] = TrustManagerHooks.getAccessor(trustMans[i]);
            }
        }

        // Only whether a SecureRandom was supplied reaches the backend; the random object itself
        // is not passed on.
        boolean nullRandom = (secureRandom == null);

        SSLContextBackend backend = getBackend(tag);
        backend.init(keyAccessors, trustAccessors, nullRandom);

        return ReturnAction.RETURN_VOID;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getProtocol()Ljava/lang/String;")
    public static Action getProtocol(Tag tag, SSLContext sslContext) {
        SSLContextBackend backend = getBackend(tag);
        return new ReturnAction(backend.getProtocol());
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getSocketFactory()Ljavax/net/ssl/SSLSocketFactory;")
    public static Action getSocketFactory(Tag tag, SSLContext sslContext) {
        SSLContextBackend backend = getBackend(tag);
        SSLSocketFactoryBackend socketBackend = backend.getSocketFactory();
        // A new factory wrapper is created on every call. It carries both the host factory backend
        // and the guest context it came from.
        return new ReturnAction(new SSLSocketFactoryImpl(socketBackend, sslContext));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getServerSocketFactory()Ljavax/net/ssl/SSLServerSocketFactory;")
    public static Action getServerSocketFactory(Tag tag, SSLContext sslContext) {
        SSLContextBackend backend = getBackend(tag);
        SSLServerSocketFactoryBackend socketBackend = backend.getServerSocketFactory();
        return new ReturnAction(new SSLServerSocketFactoryImpl(socketBackend, sslContext));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getClientSessionContext()Ljavax/net/ssl/SSLSessionContext;")
    public static Action getClientSessionContext(Tag tag, SSLContext sslContext) {
        SSLContextBackend backend = getBackend(tag);
        SSLSessionContextBackend contextBackend = backend.getClientSessionContext();
        // If the backend has no session context, the hook returns null instead of a ReturnAction.
        if (contextBackend == null) {
            return null;
        }

        // Reuses the guest handle made last time when the backend returns the same session context
        // object, compared by identity. Repeated calls therefore yield the same SSLSessionContext.
        // A different backend object replaces the cached pair.
        Pair last = backend.lastGuestClientSession;
        if ((last != null) && (last.keyRef == contextBackend)) {
            return new ReturnAction((SSLSessionContext) last.valueRef);
        }

        SSLSessionContext context = new SSLSessionContextHandle(contextBackend);
        backend.lastGuestClientSession = new Pair(contextBackend, context);

        return new ReturnAction(context);
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getServerSessionContext()Ljavax/net/ssl/SSLSessionContext;")
    public static Action getServerSessionContext(Tag tag, SSLContext sslContext) {
        SSLContextBackend backend = getBackend(tag);
        SSLSessionContextBackend contextBackend = backend.getServerSessionContext();
        if (contextBackend == null) {
            return null;
        }

        // Same caching as on the client side, kept in a separate field so client and server
        // handles never replace each other.
        Pair last = backend.lastGuestServerSession;
        if ((last != null) && (last.keyRef == contextBackend)) {
            return new ReturnAction((SSLSessionContext) last.valueRef);
        }

        SSLSessionContext context = new SSLSessionContextHandle(contextBackend);
        backend.lastGuestServerSession = new Pair(contextBackend, context);

        return new ReturnAction(context);
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getSupportedSSLParameters()Ljavax/net/ssl/SSLParameters;")
    public static Action getSupportedSSLParameters(Tag tag, SSLContext sslContext) {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        // TODO: SSLParameters not handled
        return Action.NOP;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getDefaultSSLParameters()Ljavax/net/ssl/SSLParameters;")
    public static Action getDefaultSSLParameters(Tag tag, SSLContext sslContext) {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        // TODO: SSLParameters not handled
        return Action.NOP;
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.getProvider()Ljava/security/Provider;")
    public static Action getProvider(Tag tag, SSLContext sslContext) {
        SSLContextBackend backend = getBackend(tag);

        // The backend reports a provider name, which Security.getProvider maps back to a guest
        // Provider. An unknown name is reported to BuiltInSelfTest and, like a null name, yields a
        // null result.
        String providerName = backend.getProvider();
        if (providerName != null) {
            Provider provider = Security.getProvider(providerName);
            if (provider != null) {
                return new ReturnAction(provider);
            }
            BuiltInSelfTest.CRYPTO.failIfEnabled("cannot translate provider");
        }

        return new ReturnAction(null);
    }


}
