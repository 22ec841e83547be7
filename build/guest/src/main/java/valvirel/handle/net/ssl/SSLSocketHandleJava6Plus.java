/*
 * Subclass chosen by SSLSocketHandle's static initializer on Java 6 and later. It keeps all of the
 * parent's backend forwarding and adds the getSSLParameters and setSSLParameters methods that
 * SSLSocket has from Java 6 on.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.ssl.SSLSocketBackend;

@Inaccessible
public class SSLSocketHandleJava6Plus extends SSLSocketHandle {

    /**
     * Reached through ConstructorAccess with the same two arguments as the parent constructor.
     */
    SSLSocketHandleJava6Plus(SSLSocketBackend backend, SSLContext context) throws IOException {
        super(backend, context);
    }

    public SSLParameters getSSLParameters() {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        return null;
    }

    public void setSSLParameters(SSLParameters params) {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet ");
        return;
    }

}
