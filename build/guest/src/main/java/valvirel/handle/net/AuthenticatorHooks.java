/*
 * Enter hooks for three `java.net.Authenticator` methods: `setDefault` and two overloads of
 * `requestPasswordAuthentication`. Each hook takes a `Tag` and a `Class`, followed by the hooked
 * method's own arguments. Each one calls `DeserialHandle.checkAccess` with the name of the hooked
 * method and then returns `Action.NOP`. The `@EnterHookFor` annotation ties each hook to a method
 * descriptor and to lists of Oracle JRE releases and operating systems.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.Authenticator;
import java.net.InetAddress;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class AuthenticatorHooks {

    /** @see java.net.Authenticator#setDefault(java.net.Authenticator) */
    @EnterHookFor(
        method = "java/net/Authenticator.setDefault(Ljava/net/Authenticator;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
    public static Action setDefault(Tag tag, Class clazz, Authenticator authenticator) {
        // The string passed to the check is the hooked method's name. Any exception thrown by
        // `checkAccess` propagates out of the hook before `NOP` is returned.
        DeserialHandle.checkAccess("java.net.Authenticator.setDefault()");
        return Action.NOP;
    }

    /** @see java.net.Authenticator#requestPasswordAuthentication(java.net.InetAddress,int,java.lang.String,java.lang.String,java.lang.String) */
    @EnterHookFor(
        method = "java/net/Authenticator.requestPasswordAuthentication(" +
            "Ljava/net/InetAddress;ILjava/lang/String;" +
            "Ljava/lang/String;Ljava/lang/String;)" +
            "Ljava/net/PasswordAuthentication;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
    public static Action requestPasswordAuthentication(
            Tag tag, Class clazz,
            InetAddress addr, int port, String protocol,
            String prompt, String scheme) {
        // This overload takes an `InetAddress` without a host name. It passes the same name as the
        // other two-argument-group overload, so the check cannot tell the overloads apart.
        DeserialHandle.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
        return Action.NOP;
    }

    /** @see java.net.Authenticator#requestPasswordAuthentication(java.lang.String,java.net.InetAddress,int,java.lang.String,java.lang.String,java.lang.String) */
    @EnterHookFor(
        method = "java/net/Authenticator.requestPasswordAuthentication(" +
            "Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;" +
            "Ljava/lang/String;Ljava/lang/String;)" +
            "Ljava/net/PasswordAuthentication;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
    public static Action requestPasswordAuthentication(
            Tag tag, Class clazz,
            String host, InetAddress addr, int port, String protocol,
            String prompt, String scheme) {
        // The descriptor puts the host `String` first. Apart from that, the argument list matches
        // the previous overload plus the host.
        DeserialHandle.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
        return Action.NOP;
    }

}
