/*
 * Holds SSL parameter settings as plain fields and turns them into host SSLParameters objects. The
 * Builder collects values for build, and fromSSLParameters copies them from an existing host
 * object. fromStruct writes the two client-auth flags through reflective FieldAccess handles that
 * the static initializer resolves once, instead of calling the setters. Each setter clears the
 * other flag, so writing the fields directly lets both stored values match the struct, including
 * both true.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLParameters;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;

@Inaccessible
public class SSLParametersStruct
{
    private static FieldAccess NEED_CLIENT_AUTH_FIELD;
    private static FieldAccess WANT_CLIENT_AUTH_FIELD;
    static
    {
        // The host vendor check picks which SSLParameters field names the two accessors target; on
        // IBM hosts the names differ from the others.
        if(JREInfo.getHostInfo().isIBM())
        {
            NEED_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters." + (char)('d'));
            WANT_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters." + (char)('c'));
        }
        else
        {
            NEED_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters.needClientAuth");
            WANT_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters.wantClientAuth");
        }
    }

    public String[] cipherSuites;
    public String[] protocols;
    public boolean wantClientAuth;
    public boolean needClientAuth;

    //TODO there are additional remaining SSLParameters functions that are not being implemented

    private SSLParametersStruct(String[] cipherSuites, String[] protocols, boolean wantClientAuth, boolean needClientAuth)
    {
        this.cipherSuites = cipherSuites;
        this.protocols = protocols;
        this.wantClientAuth = wantClientAuth;
        this.needClientAuth = needClientAuth;
    }

    public static SSLParameters fromStruct(SSLParametersStruct p)
    {
        // Cipher suites and protocols go through the constructor; only the two flags need
        // reflection.
        SSLParameters s = new SSLParameters(p.cipherSuites, p.protocols);
        // Both writes bypass the setters, so the order of these two lines does not change the
        // result.
        NEED_CLIENT_AUTH_FIELD.setBoolean(s, p.needClientAuth);
        WANT_CLIENT_AUTH_FIELD.setBoolean(s, p.wantClientAuth);
        return s;
    }

    public static class Builder
    {
        /**
         * Fields left unset stay at their defaults, so build yields null arrays and false flags
         * for them.
         */
        private String[] cipherSuites;
        private String[] protocols;
        private boolean wantClientAuth;
        private boolean needClientAuth;

        public Builder addCipherSuites(String[] cipherSuites)
        {
            this.cipherSuites = cipherSuites;
            return this;
        }

        public Builder addProtocols(String[] protocols)
        {
            this.protocols = protocols;
            return this;
        }

        public Builder setWantClientAuth(boolean wantClientAuth)
        {
            this.wantClientAuth = wantClientAuth;
            return this;
        }

        public Builder setNeedClientAuth(boolean needClientAuth)
        {
            this.needClientAuth = needClientAuth;
            return this;
        }

        /**
         * Each call creates a new struct from the current builder values, so one builder can
         * produce several structs.
         */
        public SSLParametersStruct build()
        { return new SSLParametersStruct(this.cipherSuites, this.protocols, this.wantClientAuth, this.needClientAuth); }

        /**
         * Copies from p alone and ignores every value already set on this builder.
         */
        public SSLParametersStruct fromSSLParameters(SSLParameters p)
        { return new SSLParametersStruct(p.getCipherSuites(), p.getProtocols(), p.getWantClientAuth(), p.getNeedClientAuth()); }
    }
}
