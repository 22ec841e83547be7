/*
 * Converts between java.net.InterfaceAddress and the host-side InterfaceAddressStruct, passing the
 * address and broadcast parts to InetAddressHandle and copying the prefix length as it is. The
 * reverse direction allocates an InterfaceAddress without calling a constructor and writes its
 * three fields through FieldAccess handles that are created on first use and cached in static
 * fields.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.net.InterfaceAddressStruct;

@Inaccessible
@KeepClass
public final class InterfaceAddressHandle {
	
	/**
	 * A null broadcast, as IPv6 entries have, maps to a null struct because
	 * InetAddressHandle.toStruct returns null for null.
	 */
	@KeepClassMember
	public static final InterfaceAddressStruct toStruct(InterfaceAddress address) {
		InterfaceAddressStruct struct = new InterfaceAddressStruct();
		struct.setAddress(
				InetAddressHandle.toStruct(address.getAddress()));
		struct.setBroadcast(
				InetAddressHandle.toStruct(address.getBroadcast()));
		struct.setMaskLength(
				address.getNetworkPrefixLength());
		return struct;
	}
	
	@KeepClassMember
	public static final InterfaceAddress fromStruct(InterfaceAddressStruct struct) {
		// The broadcast comes back cast to Inet4Address, and a null broadcast struct gives null,
		// which passes the cast.
		return newInterfaceAddress(
				InetAddressHandle.fromStruct(struct.getAddress()),
				(Inet4Address)InetAddressHandle.fromStruct(struct.getBroadcast()),
				struct.getMaskLength());
	}
	
	/**
	 * Allocates a new {@link InterfaceAddress} and sets its fields directly.
	 */
	static InterfaceAddress newInterfaceAddress(InetAddress address, Inet4Address broadcast, short maskLength) {
		Class<?> guestClass = null;
		try {
			// If the class cannot be found, the failure is reported through VMLog and the method
			// returns null.
			guestClass = Class.forName("java.net.InterfaceAddress");
		}
		catch (ClassNotFoundException e) {
			// impossible
			VMLog.__assert(false, e);
			return null;
		}
		
		if (interfaceAddressAccess == null) {
			interfaceAddressAccess = new ObjectAccess<InterfaceAddress>(
					BuiltInSelfTest.NET,
					InterfaceAddress.class);
		}
		
		// No constructor runs, so address, broadcast and maskLength hold only the values written
		// below.
		InterfaceAddress newInterface = interfaceAddressAccess.allocateInstance();
		
		if (addressField == null) {
			addressField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InterfaceAddress.address");
		}
		addressField.setObject(newInterface, address);
		
		if (broadcastField == null) {
			broadcastField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InterfaceAddress.broadcast");
		}
		broadcastField.setObject(newInterface, broadcast);
		
		if (maskLengthField == null) {
			maskLengthField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InterfaceAddress.maskLength");
		}
		maskLengthField.setShort(newInterface, maskLength);
		
		return newInterface;
	}
	
	private static ObjectAccess<InterfaceAddress> interfaceAddressAccess;
	private static FieldAccess addressField;
	private static FieldAccess broadcastField;
	private static FieldAccess maskLengthField;
}
