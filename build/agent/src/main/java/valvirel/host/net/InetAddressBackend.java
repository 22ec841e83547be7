/*
 * Converts between java.net.InetAddress objects and the transportable InetAddressStruct form, and
 * answers host lookups by running the real InetAddress APIs and returning structs. toStruct and
 * fromStruct are the hub: each public lookup builds a JDK address from a struct, calls the JDK,
 * and maps the results back through toStruct. The nested PrivilegedAccessor reaches
 * package-private JDK constructors and fields, so addresses can be rebuilt without name
 * resolution. getAllByName0 picks once, lazily, between two signatures of the JDK's private
 * getAllByName0 and keeps that choice in a static field.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet4AddressImpl;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetAddressImplFactory;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.Container;

@Inaccessible
public final class InetAddressBackend
{
	public static final int CACHE_SIZE=8;
	public static final int CACHE_INDEX_SHIFT=13;
	public static final char CACHE_INDEX_ATOM='\u2000';
	
	public static InetAddressStruct toStruct(InetAddress inet)
	{
		if(inet==null)
			return null;
		InetAddressStruct retval=new InetAddressStruct();
		
		// Reads the stored name from the holder instead of calling getHostName, so building a
		// struct never starts a reverse DNS lookup.
		retval.setHostname(PrivilegedAccessor.getHostNameNoLookup(inet));
		retval.setLongAddress(inet.getAddress());
		
		// Type codes are chosen by exact class, not instanceof: 1 for Inet4Address, 2 for
		// Inet6Address, 0 for anything else. Only the IPv6 branch fills the scope fields; for IPv4
		// they keep their defaults.
		final Class inetClass=inet.getClass();
		if(inetClass==Inet4Address.class)
		{
			retval.setType((byte)1);
		}
		else if(inetClass==Inet6Address.class)
		{
			retval.setType((byte)2);
			retval.setScopeIdSet(PrivilegedAccessor.isScopeIdSet(inet));
			retval.setScopeId(((Inet6Address)inet).getScopeId());
		}
		else
		{
			VMLog.__assert(false, "not sure what type this is");
			retval.setType((byte)0);
		}
		return retval;
	}
	
	/**
	 * Reverses toStruct by type code; code 0 or any other unknown code logs an assertion failure
	 * and yields null.
	 */
	public static InetAddress fromStruct(InetAddressStruct struct)
	{
		if (struct == null)
			return null;
		if (struct.getType()==(byte)1)
		{
			return PrivilegedAccessor.newInet4Address(struct.getHostname(), struct.getLongAddress());
		}
		else if (struct.getType()==(byte)2)
		{
			return PrivilegedAccessor.newInet6Address(struct);
		}
		else
		{
			VMLog.__assert(false, "not sure what type this is");
			return null;
		}
	}
	
	/**
	 * A null interfaceStruct leaves netif null, which lets isReachable use any interface.
	 * getByAddress does no lookup and only checks the byte length, throwing UnknownHostException
	 * if it is neither 4 nor 16.
	 */
	public static boolean isReachable(InetAddressStruct addressStruct, NetworkInterfaceStruct interfaceStruct, int ttl, int timeout) throws UnknownHostException, IOException 
	{
		NetworkInterface netif=interfaceStruct==null?null:NetworkInterface.getByName(interfaceStruct.getName());
		InetAddress address=InetAddress.getByAddress(addressStruct.getHostname(), addressStruct.getLongAddress());
		return address.isReachable(netif, ttl, timeout);
	}
	
	public static String getCanonicalHostName(InetAddressStruct addressStruct) throws UnknownHostException 
	{
		InetAddress inet=InetAddress.getByAddress(addressStruct.getHostname(), addressStruct.getLongAddress());
		return inet.getCanonicalHostName();
	}
	
	public static boolean isIPv6Supported()
	{
		return PrivilegedAccessor.isIPv6Supported();
	}
	
	public static InetAddressStruct[] getAllByName(String host) throws UnknownHostException
	{
		InetAddress[] allByName = new InetAddress[1];
		allByName = InetAddress.getAllByName(host);
		final InetAddressStruct[] structs=new InetAddressStruct[allByName.length];
		for(int i=0; i<structs.length; ++i)
			structs[i]=toStruct(allByName[i]);
		return structs;
	}

	public static InetAddressStruct[] getAllByName0(String host, InetAddressStruct reqAddr, boolean check) throws UnknownHostException 
	{
		InetAddress[] allByName = getAllByName0(host, fromStruct(reqAddr), check);
		final InetAddressStruct[] structs=new InetAddressStruct[allByName.length];
		for(int i=0; i<structs.length; ++i)
			structs[i]=toStruct(allByName[i]);
		return structs;
	}
	
	public static InetAddressStruct getLocalHost(InetAddress addr)
	{
		return toStruct(addr);
	}
	
	public static InetAddressStruct getLocalHost() throws UnknownHostException 
	{
		return toStruct(InetAddress.getLocalHost());
	}

	/**
	 * For IPv6 the wildcard is a default-constructed Inet6Address whose holder name is set to
	 * "::", so toStruct records that text as its hostname; for IPv4 the JDK's Inet4AddressImpl
	 * supplies the wildcard.
	 */
	public static InetAddressStruct anyLocalAddress(boolean preferIPv6)
	{
		InetAddress anyLocalAddress = null;
		if(preferIPv6)
		{
			anyLocalAddress = PrivilegedAccessor.newInet6Address();
			PrivilegedAccessor.setHolderHostName(anyLocalAddress, "::");
		}
		else
			anyLocalAddress = PrivilegedAccessor.inet4AddressImplAnyLocalAddress();
		return toStruct(anyLocalAddress);
	}
	
	public static String getHostName(InetAddressStruct struct, boolean check)
	{
		InetAddress inet=fromStruct(struct);
		return PrivilegedAccessor.getHostName(inet, check);
	}

	/**
	 * Walks the interface names the Container reports, in that order, and returns the first
	 * address whose text contains a dot, which selects IPv4 since IPv6 text uses colons. An
	 * interface that throws SocketException is skipped, and null means no interface had an IPv4
	 * address.
	 */
	static InetAddress getValidLocalHost()
	{
		String[] names = Container.instance().getNetworkInterfaceNames();
		
		for (String name : names)
		{
			try
			{
				Enumeration<InetAddress> inets = NetworkInterface.getByName(name).getInetAddresses();
				while (inets.hasMoreElements())
				{
					InetAddress inet = inets.nextElement();
					// choose the first IPv4 address
					if (inet.getHostAddress().contains("."))
						return inet;
				}
			}
			catch (SocketException e)
			{
			}
		}
		
		return null;
	}
	
	public static InetAddressStruct getLoopbackAddress()
	{
		InetAddress hostAddress = InetAddress.getLoopbackAddress();
		return toStruct(hostAddress);
	}
	
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		static String getHostNameNoLookup(InetAddress address)
		{
			return address.holder().getHostName();
		}
		
		private static InetAddress newInet4Address(String hostname, byte[] longAddress)
		{
			return new Inet4Address(hostname, longAddress);
		}

		private static boolean isScopeIdSet(InetAddress inetAddress)
		{
			if(inetAddress instanceof Inet6Address)
				return ((Inet6Address)inetAddress).holder6.scope_id_set;
			return false;
		}

		private static InetAddress newInet6Address(InetAddressStruct struct)
		{
			// The three-argument constructor is used only when a scope was set, so an address
			// without a scope round-trips without gaining scope ID 0.
			if(struct.isScopeIdSet())
				return new Inet6Address(struct.getHostname(), struct.getLongAddress(), struct.getScopeId());
			else
				return new Inet6Address(struct.getHostname(), struct.getLongAddress());
		}

		private static InetAddress newInet6Address()
		{
			return new Inet6Address();
		}

		private static void setHolderHostName(InetAddress inetAddress, String hostName)
		{
			inetAddress.holder.hostName = hostName;
		}

		private static InetAddress inet4AddressImplAnyLocalAddress()
		{
			return new Inet4AddressImpl().anyLocalAddress();
		}

		private static String getHostName(InetAddress inet, boolean check)
		{
			return inet.getHostName(check);
		}

		private static boolean isIPv6Supported()
		{
			return InetAddressImplFactory.isIPv6Supported();
		}
	}

	private static final MethodAccess<InetAddress[]> INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK = new MethodAccess<>("java/net/InetAddress.getAllByName0(Ljava/lang/String;Ljava/net/InetAddress;Z)[Ljava/net/InetAddress;");
	private static final MethodAccess<InetAddress[]> INETADDRESS_GET_ALL_BY_NAME0_HOTSPOT_JAVA9PLUS = new MethodAccess<>("java/net/InetAddress.getAllByName0(Ljava/lang/String;Ljava/net/InetAddress;ZZ)[Ljava/net/InetAddress;");

	/**
	 * Null until initGetAllByName0 runs; afterwards it holds one of the two constants above, and
	 * getAllByName0 compares by identity to decide how many arguments to pass.
	 */
	private static MethodAccess<InetAddress[]> InetAddressGetAllByName0;
	
	private static void initGetAllByName0()
	{
		if(InetAddressGetAllByName0==null)
		{
			// The three-argument signature wins whenever the runtime supports it; otherwise the
			// four-argument one is taken without a check.
			if(INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK.isSupported())
				InetAddressGetAllByName0=INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK;
			else
				InetAddressGetAllByName0=INETADDRESS_GET_ALL_BY_NAME0_HOTSPOT_JAVA9PLUS;
		}
	}

	private static InetAddress[] getAllByName0(String host, InetAddress reqAddress, boolean check) throws UnknownHostException
	{
		initGetAllByName0();
		if(InetAddressGetAllByName0==INETADDRESS_GET_ALL_BY_NAME0_JAVA8_MINUS_AND_OPENJDK)
			return InetAddressGetAllByName0.invoke(null, host, reqAddress, check);
		else
		{
			// the four-argument variant takes an additional useCache flag
			boolean useCache=true;
			return InetAddressGetAllByName0.invoke(null, host, reqAddress, check, useCache);
		}
	}
}
