package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;

/**
 * The default SSL socket factories of a guest whose sockets are upgraded to the host's TLS (Java 6
 * and older): the factories of the guest's default SSLContext, whose backend is the host's default
 * context (SSLContextHooksJava4Plus). Java 1.4 and 5 have no SSLContext.getDefault, and their
 * default factories are made without a context.
 */
@Inaccessible
public final class TLSUpgradeHooks {

    private TLSUpgradeHooks() {
    }

    @EnterHookFor(method = "javax/net/ssl/SSLSocketFactory.getDefault()Ljavax/net/SocketFactory;")
    public static Action getDefaultSocketFactory(Tag tag, Class<?> ignore) throws NoSuchAlgorithmException {
        return new ReturnAction(getDefaultContext().getSocketFactory());
    }

    @EnterHookFor(method = "javax/net/ssl/SSLServerSocketFactory.getDefault()Ljavax/net/ServerSocketFactory;")
    public static Action getDefaultServerSocketFactory(Tag tag, Class<?> ignore) throws NoSuchAlgorithmException {
        return new ReturnAction(getDefaultContext().getServerSocketFactory());
    }

    private static SSLContext getDefaultContext() throws NoSuchAlgorithmException {
        return (SSLContext) SSLContextHooksJava4Plus.getDefault(null, null).returnObject();
    }
}
