/*
 * An enter hook for the eight-argument `Authenticator.requestPasswordAuthentication` overload,
 * which adds a `URL` and an `Authenticator.RequestorType`. Its JRE list starts at `ORACLE_5`
 * because that overload and the `RequestorType` enum exist only from Java 5 on. Like the hooks in
 * `AuthenticatorHooks`, it calls `DeserialHandle.checkAccess` with the same method name and
 * returns `Action.NOP`.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.URL;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class AuthenticatorHooksJava5Plus {

    /** @see java.net.Authenticator#requestPasswordAuthentication(java.lang.String,java.net.InetAddress,int,java.lang.String,java.lang.String,java.lang.String,java.net.URL,java.net.Authenticator$RequestorType) */
	@EnterHookFor(
		method = "java/net/Authenticator.requestPasswordAuthentication("
			+"Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;"
			+"Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;"
			+"Ljava/net/Authenticator$RequestorType;)"
			+"Ljava/net/PasswordAuthentication;",
		jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
		os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
	public static Action requestPasswordAuthentication(
			Tag tag, Class clazz,
            String host, InetAddress addr, int port, String protocol,
            String prompt, String scheme, URL url,
            Authenticator.RequestorType reqType) {
        // The name passed is identical to the other `requestPasswordAuthentication` hooks, so all
        // overloads share one access check.
        DeserialHandle.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return Action.NOP;
	}
    
}
