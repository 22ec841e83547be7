package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketOption;
import java.net.StandardSocketOptions;

import valvirel.host.net.StandardSocketOptionsEnum;

/**
 * Maps the guest's standard socket options to and from the enum by which they cross to the host
 * backends, and converts their values (Java 7 and later guests).
 */
@Inaccessible
public final class StandardSocketOptionsMarshalling {

	private StandardSocketOptionsMarshalling() {
	}

	public static SocketOption<?> fromEnum(StandardSocketOptionsEnum optionEnum) {
		switch (optionEnum) {
		case IP_MULTICAST_IF:
			return StandardSocketOptions.IP_MULTICAST_IF;
		case IP_MULTICAST_LOOP:
			return StandardSocketOptions.IP_MULTICAST_LOOP;
		case IP_MULTICAST_TTL:
			return StandardSocketOptions.IP_MULTICAST_TTL;
		case IP_TOS:
			return StandardSocketOptions.IP_TOS;
		case SO_BROADCAST:
			return StandardSocketOptions.SO_BROADCAST;
		case SO_KEEPALIVE:
			return StandardSocketOptions.SO_KEEPALIVE;
		case SO_LINGER:
			return StandardSocketOptions.SO_LINGER;
		case SO_RCVBUF:
			return StandardSocketOptions.SO_RCVBUF;
		case SO_REUSEADDR:
			return StandardSocketOptions.SO_REUSEADDR;
		case SO_SNDBUF:
			return StandardSocketOptions.SO_SNDBUF;
		case TCP_NODELAY:
			return StandardSocketOptions.TCP_NODELAY;
		}
		throw new UnsupportedOperationException("unsupported option");
	}

	/**
	 * Any option other than the standard ones is rejected.
	 */
	public static StandardSocketOptionsEnum toEnum(SocketOption<?> option) {
		final StandardSocketOptionsEnum[] all = StandardSocketOptionsEnum.values();
		for (int i = 0; i < all.length; i++) {
			if (option.equals(fromEnum(all[i]))) {
				return all[i];
			}
		}
		throw new UnsupportedOperationException("unsupported option");
	}

	public static Object toValueStruct(SocketOption<?> option, Object value) {
		return StandardSocketOptionEnumMarshalling.toValueStruct(value);
	}

	public static Object fromValueStruct(SocketOption<?> option, Object struct) {
		return StandardSocketOptionEnumMarshalling.fromValueStruct(option.type(), struct);
	}
}
