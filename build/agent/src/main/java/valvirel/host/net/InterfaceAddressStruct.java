/*
 * Carries one interface binding (address, broadcast, prefix length) in struct form and converts it
 * to and from java.net.InterfaceAddress. The nested addresses are converted through
 * InetAddressBackend, and the reverse direction fills a fresh InterfaceAddress through its
 * package-private constructor and fields.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;

import valvirel.core.env.KeepClass;

@Inaccessible
@KeepClass
public final class InterfaceAddressStruct
{
	private InetAddressStruct address;
	private InetAddressStruct broadcast;
	private short maskLength;// address prefix length
	
	final static InterfaceAddressStruct toStruct(InterfaceAddress address)
	{
		InterfaceAddressStruct struct=new InterfaceAddressStruct();
		struct.address=InetAddressBackend.toStruct(address.getAddress());
		// IPv6 bindings have no broadcast address, so getBroadcast gives null there and toStruct
		// passes that null through.
		struct.broadcast=InetAddressBackend.toStruct(address.getBroadcast());
		struct.maskLength=address.getNetworkPrefixLength();
		return struct;
	}
	
	final static InterfaceAddress fromStruct(InterfaceAddressStruct struct)
	{
		InterfaceAddress add=PrivilegedAccessor.newInterfaceAddress();
		PrivilegedAccessor.setAddress(add, InetAddressBackend.fromStruct(struct.address));
		// The cast holds for a null broadcast or a type-1 struct, which fromStruct turns into an
		// Inet4Address.
		PrivilegedAccessor.setBroadcast(add, (Inet4Address)InetAddressBackend.fromStruct(struct.broadcast));
		PrivilegedAccessor.setMaskLength(add, struct.maskLength);
		return add;
	}

	public InetAddressStruct getAddress()
	{
		return address;
	}

	public void setAddress(InetAddressStruct address)
	{
		this.address=address;
	}

	public InetAddressStruct getBroadcast()
	{
		return broadcast;
	}

	public void setBroadcast(InetAddressStruct broadcast)
	{
		this.broadcast=broadcast;
	}

	public short getMaskLength()
	{
		return maskLength;
	}

	public void setMaskLength(short maskLength)
	{
		this.maskLength=maskLength;
	}
	
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		private static InterfaceAddress newInterfaceAddress()
		{
			return new InterfaceAddress();
		}

		private static void setAddress(InterfaceAddress add, InetAddress address)
		{
			add.address=address;
		}

		private static void setBroadcast(InterfaceAddress add, Inet4Address broadcast)
		{
			add.broadcast=broadcast;
		}

		private static void setMaskLength(InterfaceAddress add, short maskLength)
		{
			add.maskLength=maskLength;
		}
	}
}
