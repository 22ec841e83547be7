package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLContext;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;

/**
 * Enter hooks for the SSLContext methods that Java 5 added: the engines of a context come from the
 * SSLContextBackend in its tag, as SSLContextHooksJava4Plus sets it.
 */
@Inaccessible
public class SSLContextHooksJava5Plus {

    static {
        // Loading this class fails unless TLS upgrade is on and the JRE is Java 6 or older.
        if ((!TLSUpgradeBackend.isTLSUpgrade()) || (!BootInfo.getJRE().isJava6Minus())) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.createSSLEngine()Ljavax/net/ssl/SSLEngine;")
    public static Action createSSLEngine(Tag tag, SSLContext sslContext) {
        return new ReturnAction(SSLEngineImplJava5Plus.newEngine(
                SSLContextHooksJava4Plus.getBackend(tag).createSSLEngine(), sslContext));
    }

    @EnterHookFor(method = "javax/net/ssl/SSLContext.createSSLEngine(Ljava/lang/String;I)Ljavax/net/ssl/SSLEngine;")
    public static Action createSSLEngine(Tag tag, SSLContext sslContext, String peerHost, int peerPort) {
        return new ReturnAction(SSLEngineImplJava5Plus.newEngine(
                SSLContextHooksJava4Plus.getBackend(tag).createSSLEngine(peerHost, peerPort), sslContext));
    }
}
