package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.NetworkInterface;

import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceStruct;

/**
 * Converts socket option values between the guest and the form in which they cross to the host
 * backends: Integer and Boolean values as they are, addresses and interfaces as their structs.
 * Works without the SocketOption type, so Java 4 to 6 guests can use it too.
 */
@Inaccessible
public final class StandardSocketOptionEnumMarshalling {

	private StandardSocketOptionEnumMarshalling() {
	}

	public static Object toValueStruct(Object value) {
		if (value == null || value instanceof Integer || value instanceof Boolean) {
			return value;
		}
		if (value instanceof InetAddress) {
			return InetAddressHandle.toStruct((InetAddress) value);
		}
		if (value instanceof NetworkInterface) {
			return NetworkInterfaceHandle.toStruct((NetworkInterface) value);
		}
		throw new UnsupportedOperationException("unsupported value type");
	}

	/**
	 * The option's value type picks the conversion.
	 */
	public static Object fromValueStruct(Class<?> type, Object struct) {
		if (type == Integer.class || type == Boolean.class) {
			return struct;
		}
		if (type == InetAddress.class) {
			return InetAddressHandle.fromStruct((InetAddressStruct) struct);
		}
		if (type == NetworkInterface.class) {
			return NetworkInterfaceHandle.fromStruct((NetworkInterfaceStruct) struct);
		}
		throw new UnsupportedOperationException("unsupported value type");
	}
}
