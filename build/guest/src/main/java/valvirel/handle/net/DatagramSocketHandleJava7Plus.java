/*
 * Intercepts setOption and getOption on the JRE's datagram socket implementation classes for
 * Oracle 7 and 8 and redirects them to a guest-side DatagramSocketFrontend looked up from the
 * hooked impl and its tag. The Linux/Solaris hooks hold the logic, and the two Windows hooks
 * delegate to them. Each call first screens out the extended SO_FLOW_SLA option, then maps the
 * remaining standard options to the frontend's integer-keyed option API. Any option outside the
 * mapped set throws UnsupportedOperationException.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramSocketImpl;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketOption;
import java.net.SocketOptions;
import java.net.StandardSocketOptions;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;

@Inaccessible
public final class DatagramSocketHandleJava7Plus {

	/**
	 * Reflective handle on the static ExtendedSocketOptions.SO_FLOW_SLA field. It is registered
	 * under the NET self-test group and may report itself unsupported on runtimes lacking that
	 * field.
	 */
	private static final FieldAccess EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS =
	new FieldAccess(BuiltInSelfTest.NET, "jdk.net.ExtendedSocketOptions.SO_FLOW_SLA");

	private static final String SOCKET_CLOSED_MESSAGE = "Socket closed";



	@MethodHookFor(
		override = true,
		method = "java/net/PlainDatagramSocketImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)V",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.LINUX, OSInfo.SOLARIS}
	)
	public static void PlainDatagramSocketImpl_setOption(
		Tag thisTag,
		DatagramSocketImpl thisImpl,
		SocketOption<?> name,
		Object value
	) throws IOException {
		// The frontend is resolved before the option is inspected, so it is available both for
		// forwarding and for the closed-socket check.
		DatagramSocketFrontend guestImpl = DatagramSocketHandle.getGuestImpl(thisImpl, thisTag);
		// SO_FLOW_SLA is not forwarded to the guest; only the closed check applies to it
		if(
			! EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.isSupported()
			||
			! name.equals(
				(SocketOption<?>) EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.getObject(null)
			)
		) {
			// Forwarding happens when the field is unsupported or the option is not
			// SO_FLOW_SLA.
			DatagramSocketImpl_setOption(guestImpl, name, value);
		} else if(guestImpl.isClosed()) {
			// For SO_FLOW_SLA on an open socket the call returns silently without applying the
			// value.
			throw new SocketException(SOCKET_CLOSED_MESSAGE);
		}
	}

	@MethodHookFor(
		override = true,
		method = "java/net/TwoStacksPlainDatagramSocketImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)V",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = OSInfo.WINDOWS
	)
	public static void TwoStacksPlainDatagramSocketImpl_setOption(
		Tag thisTag,
		DatagramSocketImpl thisImpl,
		SocketOption<?> name,
		Object value
	) throws IOException {
		// Both Windows implementations share the Linux/Solaris behaviour unchanged.
		PlainDatagramSocketImpl_setOption(thisTag, thisImpl, name, value);
	}

	@MethodHookFor(
		override = true,
		method = "java/net/DualStackPlainDatagramSocketImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)V",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = OSInfo.WINDOWS
	)
	public static void DualStackPlainDatagramSocketImpl_setOption(
		Tag thisTag,
		DatagramSocketImpl thisImpl,
		SocketOption<?> name,
		Object value
	) throws IOException {
		// Delegates exactly like the TwoStacks hook above.
		PlainDatagramSocketImpl_setOption(thisTag, thisImpl, name, value);
	}


	/**
	 * Options are matched by reference identity, so only the StandardSocketOptions constants
	 * themselves are recognised. The three multicast options are accepted only when the frontend's
	 * socket is a MulticastSocket; on a plain DatagramSocket they fall through to the final throw.
	 */
	private static void DatagramSocketImpl_setOption(
		DatagramSocketFrontend guestImpl,
		SocketOption<?> name,
		Object value
	) throws IOException {
		if(name == StandardSocketOptions.SO_SNDBUF) {
			guestImpl.setOption(SocketOptions.SO_SNDBUF, value);
		} else if(name == StandardSocketOptions.SO_RCVBUF) {
			guestImpl.setOption(SocketOptions.SO_RCVBUF, value);
		} else if(name == StandardSocketOptions.SO_REUSEADDR) {
			guestImpl.setOption(SocketOptions.SO_REUSEADDR, value);
		} else if(name == StandardSocketOptions.IP_TOS) {
			guestImpl.setOption(SocketOptions.IP_TOS, value);
		} else if(name == StandardSocketOptions.IP_MULTICAST_IF && guestImpl.getDatagramSocket() instanceof MulticastSocket) {
			guestImpl.setOption(SocketOptions.IP_MULTICAST_IF2, value);
		} else if(name == StandardSocketOptions.IP_MULTICAST_TTL && guestImpl.getDatagramSocket() instanceof MulticastSocket) {
			// TTL goes through setTimeToLive instead of the generic option call, so the value must
			// be an Integer. For example, 5 becomes setTimeToLive(5), while the string "5" throws
			// here.
			if (!(value instanceof Integer))
				throw new IllegalArgumentException("not an integer");
			guestImpl.setTimeToLive((Integer) value);
		} else if(name == StandardSocketOptions.IP_MULTICAST_LOOP && guestImpl.getDatagramSocket() instanceof MulticastSocket) {
			guestImpl.setOption(SocketOptions.IP_MULTICAST_LOOP, value);
		} else {
			// Reached for unknown options and for multicast options on a non-multicast socket.
			throw new UnsupportedOperationException("unsupported option");
		}
	}



	@MethodHookFor(
		override = true,
		method = "java/net/PlainDatagramSocketImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.LINUX, OSInfo.SOLARIS}
	)
	public static Object PlainDatagramSocketImpl_getOption(
		Tag thisTag,
		DatagramSocketImpl thisImpl,
		SocketOption<?> name
	) throws IOException {
		// The screening matches setOption: isSupported is tested first, so the short-circuit never
		// reads the field when it cannot be accessed.
		DatagramSocketFrontend guestImpl = DatagramSocketHandle.getGuestImpl(thisImpl, thisTag);
		if(
			! EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.isSupported()
			||
			! name.equals(
				(SocketOption<?>) EXT_SOCK_OPTS_SO_FLOW_SLA_ACCESS.getObject(null)
			)
		) {
			return DatagramSocketImpl_getOption(guestImpl, name);
		} else if(guestImpl.isClosed()) {
			throw new SocketException(SOCKET_CLOSED_MESSAGE);
		} else {
			// An open socket reports SO_FLOW_SLA as null instead of a stored value.
			return null;
		}
	}

	@MethodHookFor(
		override = true,
		method = "java/net/TwoStacksPlainDatagramSocketImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = OSInfo.WINDOWS
	)
	public static Object TwoStacksPlainDatagramSocketImpl_getOption(
		Tag thisTag,
		DatagramSocketImpl thisImpl,
		SocketOption<?> name
	) throws IOException {
		return PlainDatagramSocketImpl_getOption(thisTag, thisImpl, name);
	}

	@MethodHookFor(
		override = true,
		method = "java/net/DualStackPlainDatagramSocketImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = OSInfo.WINDOWS
	)
	public static Object DualStackPlainDatagramSocketImpl_getOption(
		Tag thisTag,
		DatagramSocketImpl thisImpl,
		SocketOption<?> name
	) throws IOException {
		return PlainDatagramSocketImpl_getOption(thisTag, thisImpl, name);
	}


	/**
	 * Mirror of DatagramSocketImpl_setOption: the same identity checks, the same MulticastSocket
	 * guard and the same IP_MULTICAST_IF2 mapping, so every option that can be set here can also
	 * be read back.
	 */
	private static Object DatagramSocketImpl_getOption(
		DatagramSocketFrontend guestImpl,
		SocketOption<?> name
	) throws IOException {
		Object value;
		if(name == StandardSocketOptions.SO_SNDBUF) {
			value = guestImpl.getOption(SocketOptions.SO_SNDBUF);
		} else if(name == StandardSocketOptions.SO_RCVBUF) {
			value = guestImpl.getOption(SocketOptions.SO_RCVBUF);
		} else if(name == StandardSocketOptions.SO_REUSEADDR) {
			value = guestImpl.getOption(SocketOptions.SO_REUSEADDR);
		} else if(name == StandardSocketOptions.IP_TOS) {
			value = guestImpl.getOption(SocketOptions.IP_TOS);
		} else if(name == StandardSocketOptions.IP_MULTICAST_IF && guestImpl.getDatagramSocket() instanceof MulticastSocket) {
			value = guestImpl.getOption(SocketOptions.IP_MULTICAST_IF2);
		} else if(name == StandardSocketOptions.IP_MULTICAST_TTL && guestImpl.getDatagramSocket() instanceof MulticastSocket) {
			// TTL is read through getTimeToLive, matching the setter's special case, rather than
			// through getOption.
			value = guestImpl.getTimeToLive();
		} else if(name == StandardSocketOptions.IP_MULTICAST_LOOP && guestImpl.getDatagramSocket() instanceof MulticastSocket) {
			value = guestImpl.getOption(SocketOptions.IP_MULTICAST_LOOP);
		} else {
			throw new UnsupportedOperationException("unsupported option");
		}
		// The value is returned exactly as the frontend produced it, with no conversion to the
		// option's declared type.
		return value;
	}


}
