/*
 * Converts java.net.NetworkInterface objects, including one level of parent and child links, to
 * NetworkInterfaceStruct and back, and answers interface queries by name. fillStruct and
 * fillInterface copy a single interface's fields and addresses, while toStruct and fromStruct
 * build the hierarchy around them. Flags such as isUp or getMTU are not kept in the struct but
 * read live through NetworkInterface.getByName on every call. The nested PrivilegedAccessor reads
 * and writes NetworkInterface's package-private fields, which is how fromStruct creates instances
 * the JDK otherwise only makes itself.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import valvirel.host.util.HostNetworkUtils;

@Inaccessible
public class NetworkInterfaceBackend
{
	private static NetworkInterfaceStruct fillStruct(NetworkInterface inf)
	{
		NetworkInterfaceStruct struct = new NetworkInterfaceStruct();

		struct.setName(inf.getName());
		struct.setDisplayName(inf.getDisplayName());
		struct.setIndex(inf.getIndex());
		struct.setVirtual(inf.isVirtual());

		// Reads the raw addrs and bindings fields instead of the public enumerations; a null field
		// leaves the matching struct array unset.
		InetAddress[] addresses = PrivilegedAccessor.getAddrs(inf);
		if (addresses != null) {
			struct.setAddrs(new InetAddressStruct[addresses.length]);
			for (int i = 0; i < struct.getAddrs().length; ++i)
				struct.getAddrs()[i] = InetAddressBackend.toStruct(addresses[i]);
		}

		InterfaceAddress[] bindings = PrivilegedAccessor.getBindings(inf);
		if (bindings != null) {
			struct.setBindings(new InterfaceAddressStruct[bindings.length]);
			for (int i = 0; i < struct.getBindings().length; ++i)
				struct.getBindings()[i] = InterfaceAddressStruct.toStruct(bindings[i]);
		}

		return struct;
	}

	private static NetworkInterface fillInterface(NetworkInterfaceStruct struct)
	{
		NetworkInterface intf = PrivilegedAccessor.newNetworkInterface();

		PrivilegedAccessor.setName(intf, struct.getName());
		PrivilegedAccessor.setDisplayName(intf, struct.getDisplayName());
		PrivilegedAccessor.setIndex(intf, struct.getIndex());
		PrivilegedAccessor.setVirtual(intf, struct.isVirtual());

		InetAddress[] addrs = new InetAddress[struct.getAddrs().length];
		for (int i = 0; i < addrs.length; ++i) {
			addrs[i] = InetAddressBackend.fromStruct(struct.getAddrs()[i]);
		}
		PrivilegedAccessor.setAddrs(intf, addrs);

		// Bindings are set only when the struct has them; otherwise the new interface keeps its
		// default field.
		InterfaceAddressStruct[] bindingsStruct = struct.getBindings();
		if (bindingsStruct != null) {
			InterfaceAddress[] bindings = new InterfaceAddress[bindingsStruct.length];
			for (int i = 0; i < bindings.length; ++i)
				bindings[i] = InterfaceAddressStruct.fromStruct(bindingsStruct[i]);
			PrivilegedAccessor.setBindings(intf, bindings);
		}

		return intf;
	}

	/**
	 * Rebuilds the two-level hierarchy around the requested interface. With a parent, the parent
	 * is rebuilt as the root, the result gets an empty child array, and the root's children are
	 * fresh copies from the parent's struct, so the root's child list holds a copy of intf rather
	 * than intf itself. Without a parent, intf is the root and receives the children.
	 */
	public final static NetworkInterface fromStruct(NetworkInterfaceStruct struct)
	{
		if (struct == null)
			return null;
		
		NetworkInterfaceStruct rootIntfStruct = struct;
		NetworkInterface intf = fillInterface(struct);
		NetworkInterface rootIntf;

		if (struct.getParent() != null) {
			rootIntfStruct = struct.getParent();
			rootIntf = fillInterface(rootIntfStruct);
			PrivilegedAccessor.setParent(intf, rootIntf);
			PrivilegedAccessor.setChilds(intf, new NetworkInterface[0]);
		} else {
			rootIntf = intf;
			PrivilegedAccessor.setParent(intf, null);
		}

		NetworkInterfaceStruct[] childsStruct = rootIntfStruct.getChilds();
		if (childsStruct != null) {
			PrivilegedAccessor.setChilds(rootIntf, new NetworkInterface[childsStruct.length]);
			NetworkInterface[] childs = PrivilegedAccessor.getChilds(rootIntf);
			for (int i = 0; i < childs.length; ++i) {
				childs[i] = fillInterface(childsStruct[i]);
				PrivilegedAccessor.setParent(childs[i], rootIntf);
				// Children get empty child arrays, so the hierarchy never goes deeper than the
				// root and one level.
				PrivilegedAccessor.setChilds(childs[i], new NetworkInterface[0]);
			}
		}

		return intf;
	}

	/**
	 * Mirrors fromStruct. For eth0:1 whose parent eth0 has children eth0:1 and eth0:2, the result
	 * is an eth0:1 struct pointing at a new eth0 struct whose childs are new structs for both
	 * aliases, each with an empty childs array. Only the root struct gets its childs filled in.
	 */
	public final static NetworkInterfaceStruct toStruct(NetworkInterface inf)
	{
		if (inf == null)
			return null;

		NetworkInterface rootInterface = inf;
		NetworkInterfaceStruct struct = fillStruct(inf);
		NetworkInterfaceStruct rootStruct;

		if (inf.getParent() != null) {
			rootInterface = inf.getParent();
			rootStruct = fillStruct(rootInterface);
			struct.setParent(rootStruct);
		} else {
			rootStruct = struct;
			struct.setParent(null);
		}

		rootStruct.setChilds(new NetworkInterfaceStruct[PrivilegedAccessor.getChilds(rootInterface).length]);
		NetworkInterfaceStruct[] childs = rootStruct.getChilds();
		for (int i = 0; i < childs.length; ++i) {
			childs[i] = fillStruct(PrivilegedAccessor.getChilds(rootInterface)[i]);
			childs[i].setParent(rootStruct);
			childs[i].setChilds(new NetworkInterfaceStruct[0]);
		}

		return struct;
	}

	public static NetworkInterfaceStruct[] getAll() throws SocketException 
	{
		List<NetworkInterfaceStruct> all = new ArrayList<NetworkInterfaceStruct>();
		for (NetworkInterface intf : HostNetworkUtils.getAllNetworkInterfaces()) {
			NetworkInterfaceStruct ifaceStruct = toStruct(intf);
			// Each listed interface is flattened: the parent and children built by toStruct are
			// dropped, so the array holds entries with no links between them.
			ifaceStruct.setParent(null);
			ifaceStruct.setChilds(new NetworkInterfaceStruct[0]);
			all.add(ifaceStruct);
		}
		
		return all.toArray(new NetworkInterfaceStruct[0]);
	}

	public static NetworkInterfaceStruct getByName(String name) throws SocketException 
	{
		return toStruct(NetworkInterface.getByName(name));
	}

	public static NetworkInterfaceStruct getByInetAddress(InetAddressStruct addressStruct) throws SocketException, UnknownHostException 
	{
		InetAddress addr = InetAddressBackend.fromStruct(addressStruct);
		return toStruct(NetworkInterface.getByInetAddress(addr));
	}

	/**
	 * The interface is looked up again on each call, so the answer reflects its current state
	 * rather than any struct copy.
	 */
	public static boolean isUp(String name) throws SocketException 
	{
		return getNetworkInterface(name).isUp();
	}

	public static boolean isLoopback(String name) throws SocketException 
	{
		return getNetworkInterface(name).isLoopback();
	}

	public static boolean supportsMulticast(String name) throws SocketException 
	{
		return getNetworkInterface(name).supportsMulticast();
	}

	public static boolean isP2P(String name) throws SocketException 
	{
		return getNetworkInterface(name).isPointToPoint();
	}

	public static byte[] getMacAddr(String name) throws SocketException 
	{
		return getNetworkInterface(name).getHardwareAddress();
	}

	public static int getMTU(String name) throws SocketException 
	{
		return getNetworkInterface(name).getMTU();
	}

	private static NetworkInterface getNetworkInterface(String name) throws SocketException 
	{
		return NetworkInterface.getByName(name);
	}
	
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		private static InetAddress[] getAddrs(NetworkInterface inf)
		{
			return inf.addrs;
		}

		private static InterfaceAddress[] getBindings(NetworkInterface inf)
		{
			return inf.bindings;
		}

		private static NetworkInterface newNetworkInterface()
		{
			return new NetworkInterface();
		}

		private static void setName(NetworkInterface intf, String name)
		{
			intf.name=name;
		}

		private static void setDisplayName(NetworkInterface intf, String displayName)
		{
			intf.displayName=displayName;
		}

		private static void setIndex(NetworkInterface intf, int index)
		{
			intf.index=index;
		}

		private static void setVirtual(NetworkInterface intf, boolean virtual)
		{
			intf.virtual=virtual;
		}

		private static void setAddrs(NetworkInterface intf, InetAddress[] addrs)
		{
			intf.addrs=addrs;
		}

		private static void setBindings(NetworkInterface intf, InterfaceAddress[] bindings)
		{
			intf.bindings=bindings;
		}

		private static void setParent(NetworkInterface intf, NetworkInterface parent)
		{
			intf.parent=parent;
		}

		private static void setChilds(NetworkInterface intf, NetworkInterface[] childs)
		{
			intf.childs=childs;
		}

		private static NetworkInterface[] getChilds(NetworkInterface inf)
		{
			return inf.childs;
		}
	}
}
