/*
 * Converts java.net.NetworkInterface objects to and from NetworkInterfaceStruct values, and uses
 * them to answer hooked NetworkInterface calls through NetworkInterfaceBackend. The lookup hooks
 * take structs from the backend and rebuild interfaces with fromStruct, while the status hooks
 * pass only the interface name to the backend. toStruct and fromStruct both build a two-level
 * tree: the given interface, its parent if it has one, and the root's children as leaves with
 * empty child arrays. Non-public state is reached through FieldAccess handles and the nested
 * PrivilegedAccessor, and InterfaceAddress bindings are converted only when interfaceAddressClass
 * reports itself supported.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InterfaceAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;

@Inaccessible
public final class NetworkInterfaceHandle {

    /**
     * Copies one interface's own data into a new struct and leaves parent and children for
     * toStruct to fill in. A null address or binding array leaves the struct's array unset, so
     * null stays null while an empty array stays empty. Each binding is converted by calling
     * InterfaceAddressHandle.toStruct through MethodAccess with a null receiver, which is how a
     * static method is invoked.
     */
    private static NetworkInterfaceStruct fillStruct(NetworkInterface inf) {
	NetworkInterfaceStruct struct = new NetworkInterfaceStruct();
	struct.setName(inf.getName());
	struct.setDisplayName(inf.getDisplayName());
	struct.setIndex(PrivilegedAccessor.getIndex(inf));
	struct.setVirtual(isVirtual(inf));
	InetAddress[] addresses = PrivilegedAccessor.getAddrs(inf);
	if (addresses != null) {
	    struct.setAddrs(new InetAddressStruct[addresses.length]);
	    for (int i = 0; i < struct.getAddrs().length; i++) {
		struct.getAddrs()[i] = InetAddressHandle.toStruct(addresses[i]);
	    }
	}
	// When the InterfaceAddress class is not supported, the struct's bindings stay unset and no
	// reflective call is made.
	if (interfaceAddressClass.isSupported()) {
	    Object[] bindings = getBindings(inf);
	    if (bindings != null) {
		struct.setBindings(new InterfaceAddressStruct[bindings.length]);
		for (int i = 0; i < struct.getBindings().length; i++) {
		    struct.getBindings()[i] = (InterfaceAddressStruct) interfaceAddressHandleToStruct.invoke(null, new Object[] { bindings[i] });
		}
	    }
	}
	return struct;
    }

    /**
     * Mirrors fillStruct in the other direction, starting from an interface made with the
     * no-argument constructor. The parent and childs fields are left for fromStruct to set.
     */
    private static NetworkInterface fillInterface(NetworkInterfaceStruct struct) {
	NetworkInterface intf = PrivilegedAccessor.newNetworkInterface();
	PrivilegedAccessor.setName(intf, struct.getName());
	PrivilegedAccessor.setDisplayName(intf, struct.getDisplayName());
	PrivilegedAccessor.setIndex(intf, struct.getIndex());
	setVirtual(intf, struct.isVirtual());
	InetAddressStruct[] addressesStruct = struct.getAddrs();
	if (addressesStruct != null) {
	    InetAddress[] addrs = new InetAddress[addressesStruct.length];
	    for (int i = 0; i < addrs.length; i++) {
		addrs[i] = InetAddressHandle.fromStruct(addressesStruct[i]);
	    }
	    PrivilegedAccessor.setAddrs(intf, addrs);
	}
	if (interfaceAddressClass.isSupported()) {
	    InterfaceAddressStruct[] bindingsStruct = struct.getBindings();
	    if (bindingsStruct != null) {
		// The array gets the InterfaceAddress element type from allocateArray, so its runtime type
		// fits the InterfaceAddress[] bindings field; a plain Object[] would not be assignable to
		// that field.
		Object[] bindings = interfaceAddressClass.allocateArray(bindingsStruct.length);
		for (int i = 0; i < bindings.length; i++) {
		    bindings[i] = interfaceAddressHandleFromStruct.invoke(null, new Object[] { bindingsStruct[i] });
		}
		setBindings(intf, bindings);
	    }
	}
	return intf;
    }

    /**
     * Returns null for a null struct. If the struct has a parent, a separate parent interface is
     * built and becomes the root; otherwise the interface is its own root. The returned interface
     * is never one of the objects in the root's childs array. For example, a struct eth0:1 whose
     * parent eth0 lists [eth0:1] yields one eth0:1 object whose parent is the new eth0, while
     * eth0's childs[0] is a second, separately built eth0:1.
     */
    public static final NetworkInterface fromStruct(NetworkInterfaceStruct struct) {
	if (struct == null) return null;

	NetworkInterfaceStruct rootIntfStruct = struct;
	NetworkInterface intf = fillInterface(struct);
	NetworkInterface rootIntf; 

	if (struct.getParent() != null) {
	    rootIntfStruct = struct.getParent();
	    rootIntf = fillInterface(rootIntfStruct);
	    setParent(intf, rootIntf);
	} else {
	    rootIntf = intf;
	    // Writes the null parent explicitly, so a root interface never carries a parent value.
	    setParent(intf, null);
	}
	// the children of the root interface are rebuilt as fresh leaf interfaces
	List<NetworkInterfaceStruct> permittedChildren = new ArrayList<>();
	NetworkInterfaceStruct[] children = rootIntfStruct.getChilds();
	for (int i = 0; i < children.length; i++) {
	    NetworkInterfaceStruct structChild = children[i];
	    permittedChildren.add(structChild);
	}
	// The array is stored first and then read back through the field handle, and the children are
	// written into the array that was read back. If that read yields null, the loop below is
	// skipped and the root keeps no filled children.
	setChilds(rootIntf, new NetworkInterface[permittedChildren.size()]);
	NetworkInterface[] childs = getChilds(rootIntf);
	if (childs != null) {
	    for (int i = 0; i < childs.length; i++) {
		childs[i] = fillInterface(permittedChildren.get(i));
		// Each child's parent is the rebuilt root, not the interface this method returns.
		setParent(childs[i], rootIntf);
		setChilds(childs[i], new NetworkInterface[0]);
	    }
	}

	// This is the interface built from the argument, which may be a child whose parent is the
	// rebuilt root.
	return intf;
    }

    /**
     * Mirrors fromStruct and returns null for a null interface. The struct for the argument is
     * built apart from any child struct of its parent, so a child interface is copied twice: once
     * as the result and once inside rootStruct's children.
     */
    public static final NetworkInterfaceStruct toStruct(NetworkInterface inf) {
	if (inf == null) return null;
	NetworkInterface rootInterface = inf;
	NetworkInterfaceStruct struct = fillStruct(inf);
	NetworkInterfaceStruct rootStruct; 

	if (getParent(inf) != null) {
	    rootInterface = getParent(inf);
	    rootStruct = fillStruct(rootInterface);
	    struct.setParent(rootStruct);
	} else {
	    rootStruct = struct;
	    struct.setParent(null);
	}


	// Children are always read from the root, so for a child argument these are its siblings and
	// itself. If the root's childs field reads as null, rootStruct's children stay unset.
	NetworkInterface[] childs = getChilds(rootInterface);
	if (childs != null) {
	    rootStruct.setChilds(new NetworkInterfaceStruct[childs.length]);
	    NetworkInterfaceStruct[] childsStruct = rootStruct.getChilds();
	    for (int i = 0; i < childs.length; i++) {
		childsStruct[i] = fillStruct(childs[i]);
		childsStruct[i].setParent(rootStruct);
		// Each child's own children are cut to an empty array, which limits the copied tree to two
		// levels.
		childsStruct[i].setChilds(new NetworkInterfaceStruct[0]);
	    }
	}

	return struct;
    }

    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.init()V",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static void init(Tag tag, Class<?> ignore) {
    }
    
    /**
     * return all network interfaces on the system
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.getAll()[Ljava/net/NetworkInterface;",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static NetworkInterface[] getAll(Tag tag, Class<?> ignore) throws SocketException {
	// Each struct is converted on its own. Two backend entries that share a parent therefore get
	// two separate parent objects, one for each entry.
	NetworkInterfaceStruct[] structs = NetworkInterfaceBackend.getAll();
	NetworkInterface[] retval = new NetworkInterface[structs.length];
	for (int i = 0; i < retval.length; i++) { 
	    retval[i] = fromStruct(structs[i]);
	}
	return retval;
    }

    /**
     * query the operating system for the network interface matching the given name
     * @param name
     * @return NetworkInterface matching the name, or null if not found
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.getByName(Ljava/lang/String;)Ljava/net/NetworkInterface;",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static NetworkInterface getByName(Tag tag, Class<?> ignore, String name)
	    throws SocketException {
	// A null struct from the backend for an unknown name becomes a null result through fromStruct.
	NetworkInterfaceStruct struct = NetworkInterfaceBackend.getByName(name);
	return fromStruct(struct);
    }

    /**
     * query the operating system for the network interface bound to the given address
     * @param addr
     * @return NetworkInterface bound to the address, or null if not found
     * @throws SocketException
     * @throws UnknownHostException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.getByInetAddress(Ljava/net/InetAddress;)Ljava/net/NetworkInterface;",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static NetworkInterface getByInetAddress(Tag tag, Class<?> ignore, InetAddress addr)
	    throws SocketException, UnknownHostException {
	// The address is converted to a struct before the backend sees it, and a null struct coming
	// back becomes a null result.
	NetworkInterfaceStruct struct = NetworkInterfaceBackend.getByInetAddress(InetAddressHandle.toStruct(addr));
	return fromStruct(struct);
    }

    /**
     * query the operating system for the status of the network interface
     * @param prime
     * @return true if the network interface is up, false otherwise
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.isUp()Z",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static boolean isUp(Tag tag, NetworkInterface prime) throws SocketException {
	// Like the other status hooks below, this sends the backend only prime.getName(), so every
	// other field of prime plays no part in the answer.
	return NetworkInterfaceBackend.isUp(prime.getName());
    }

    /**
     * query the operating system for the status of the network interface
     * @param prime
     * @return true if the network interface is the loopback interface, false otherwise
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.isLoopback()Z",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static boolean isLoopback(Tag tag, NetworkInterface prime) throws SocketException {
	return NetworkInterfaceBackend.isLoopback(prime.getName());
    }

    /**
     * query the operating system for the status of a network interface
     * @param prime
     * @return true if the interface supports multicasting, false otherwise
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.supportsMulticast()Z",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static boolean supportsMulticast(Tag tag, NetworkInterface prime)
	    throws SocketException {
	return NetworkInterfaceBackend.supportsMulticast(prime.getName());		
    }

    /**
     * query the operating system for the status
     * @param prime
     * @return true if the interface is point-to-point, otherwise false
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.isPointToPoint()Z",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static boolean isPointToPoint(Tag tag, NetworkInterface prime)
	    throws SocketException {
	// The backend method behind this hook is isP2P.
	return NetworkInterfaceBackend.isP2P(prime.getName());		
    }

    /**
     * query the operating system for the MAC address
     * @param prime
     * @return MAC address of the interface
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.getHardwareAddress()[B",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static byte[] getHardwareAddress(Tag tag, NetworkInterface prime)
	    throws SocketException {
	// The byte array comes from the backend's getMacAddr as is, with no copy made here.
	return NetworkInterfaceBackend.getMacAddr(prime.getName());		
    }

    /**
     * query the operating system for the maximum transmission unit of a network interface
     * @param prime
     * @return MTU value currently set at the interface
     * @throws SocketException
     */
    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.getMTU()I",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static int getMTU(Tag tag, NetworkInterface prime) throws SocketException {
	return NetworkInterfaceBackend.getMTU(prime.getName());
    }

    @MethodHookFor(
	    override = false,
	    method = "java/net/NetworkInterface.getByIndex(I)Ljava/net/NetworkInterface;",
	    jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
	    os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
    )
    public static NetworkInterface getByIndex(Tag tag, Class<?> ignore, int index)
	    throws SocketException {
	// If the assertion call returns, the hook reports that no interface exists by returning null.
	VMLog.__assert(false, "not expecting this to be called");
	return null;
    }

    /**
     * The handles name fields by internal class and field name. Those fields are reached only
     * through the wrapper methods further down.
     */
    private static FieldAccess<Boolean> netIntfVirtualField = new FieldAccess("java/net/NetworkInterface.virtual");
    private static FieldAccess netIntfBindingsField = new FieldAccess("java/net/NetworkInterface.bindings");
    private static FieldAccess netIntfParentField = new FieldAccess("java/net/NetworkInterface.parent");
    private static FieldAccess<NetworkInterface[]> netIntfChildsField = new FieldAccess("java/net/NetworkInterface.childs");

    /**
     * This class is checked with isSupported before any binding is converted in either direction.
     */
    private static ObjectAccess interfaceAddressClass = new ObjectAccess("java/net/InterfaceAddress"); 
    /**
     * Names the static conversion methods of InterfaceAddressHandle by descriptor. fillStruct and
     * fillInterface call them with a null receiver.
     */
    private static MethodAccess interfaceAddressHandleToStruct = new MethodAccess("valvirel/handle/net/InterfaceAddressHandle.toStruct(Ljava/net/InterfaceAddress;)Lvalvirel/host/net/InterfaceAddressStruct;");

    private static MethodAccess interfaceAddressHandleFromStruct = new MethodAccess("valvirel/handle/net/InterfaceAddressHandle.fromStruct(Lvalvirel/host/net/InterfaceAddressStruct;)Ljava/net/InterfaceAddress;");

    /**
     * fillStruct and fillInterface use these wrappers for virtual and bindings. fromStruct and
     * toStruct use them for parent and childs. On the read side, a field that cannot be read gives
     * false or null, which the callers treat as not virtual, no bindings, no parent or no
     * children.
     */
    private static void setVirtual(NetworkInterface intf, boolean virtual) {
	netIntfVirtualField.setBooleanOrReturn(intf, virtual);
    }

    private static boolean isVirtual(NetworkInterface intf) {
	return netIntfVirtualField.getBooleanOrFalse(intf); 
    }

    private static void setBindings(NetworkInterface intf, Object[] bindings) {
	netIntfBindingsField.setObjectOrReturn(intf, bindings);
    }

    private static Object[] getBindings(NetworkInterface intf) {
	return (Object[]) netIntfBindingsField.getObjectOrNull(intf);
    }

    private static void setParent(NetworkInterface intf, NetworkInterface parent) {
	netIntfParentField.setObjectOrReturn(intf, parent);
    }

    private static NetworkInterface getParent(NetworkInterface intf) {
	return (NetworkInterface) netIntfParentField.getObjectOrNull(intf);
    }

    private static void setChilds(NetworkInterface intf, NetworkInterface[] childs) {
	netIntfChildsField.setObjectOrReturn(intf, childs);
    }

    private static NetworkInterface[] getChilds(NetworkInterface intf) {
	return (NetworkInterface[]) netIntfChildsField.getObjectOrNull(intf);
    }

    
    /**
     * Covers the members touched by direct source access here: addrs, name, displayName, index and
     * the no-argument constructor. The fields virtual, bindings, parent and childs go through the
     * FieldAccess handles instead.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
	// access to otherwise inaccessible members
	private static InetAddress[] getAddrs(NetworkInterface inf) {
	    // The array is returned without a copy, so fillStruct reads the interface's own array.
	    return inf.addrs;
	}

	private static int getIndex(NetworkInterface inf) {
	    return inf.getIndex();
	}

	private static NetworkInterface newNetworkInterface() {
	    return new NetworkInterface();
	}

	private static void setName(NetworkInterface intf, String name) {
	    intf.name = name;
	}

	private static void setDisplayName(NetworkInterface intf, String displayName) {
	    intf.displayName = displayName;
	}

	private static void setIndex(NetworkInterface intf, int index) {
	    intf.index = index;
	}

	private static void setAddrs(NetworkInterface intf, InetAddress[] addrs) {
	    intf.addrs = addrs;
	}
    }
}
