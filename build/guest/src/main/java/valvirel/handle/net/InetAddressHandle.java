/*
 * Bridges java.net.InetAddress and the host-side InetAddressStruct. toStruct reads an address's
 * host name, bytes, family and IPv6 scope id. fromStruct builds a JDK object back, either by
 * allocating an Inet4Address without a constructor and writing its fields, or by calling an
 * Inet6Address constructor reflectively. Field and constructor handles are created on first use
 * and cached in static fields, and each access picks the holder-object layout or the flat-field
 * layout of InetAddress, whichever the running JDK supports. The hooked InetAddress methods send
 * resolution to InetAddressBackend, gate lookups with the DNS lookup backend and convert results
 * with fromStruct, which also records recent structs in an eight-slot ring.
 */
package valvirel.handle.net;

import static valvirel.core.recompiler.JREInfo.ORACLE_4;
import static valvirel.core.recompiler.JREInfo.ORACLE_5;
import static valvirel.core.recompiler.JREInfo.ORACLE_6;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet4AddressImpl;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;

/**
 * Carries all methods necessary to serve as hooks for a recompiled {@link InetAddress}
 * and for the functions of the raw {@link InetAddressStruct}.
 * 
 */
@Inaccessible
public final class InetAddressHandle {
	
	/**
	 * Reflective handle for Inet6Address.getScopeId. toStruct checks isSupported before calling
	 * it, so a JDK without the method leaves the struct's scope id as it was.
	 */
	private static final MethodAccess GET_SCOPE_ID_METHOD_ACCESS = new MethodAccess(BuiltInSelfTest.NET, "java/net/Inet6Address.getScopeId()I");
	
	/**
	 * Built by newInet6Address only when a struct carries a scope id, and stays null until then.
	 */
	private static ConstructorAccess<Inet6Address> INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS = null;
	
	private static ConstructorAccess<Inet6Address> INET6ADDRESS_CONSTRUCTOR_ACCESS = null;
	
	/**
	 * Obtained once at class initialization; every lookup gate in this class asks this backend.
	 */
	private static final DNSLookupBackend DNS_LOOKUP_BACKEND = DNSLookupBackend.getBackend();
	
	/**
	 * A disallowed host fails with the same exception type as a failed resolution, so callers see
	 * an unknown host rather than a separate error.
	 */
	private static void verifyDNSLookupIsAllowed(String host) throws UnknownHostException {
		if (! DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
			throw new UnknownHostException(host + ": Name or service not known");
		}
	}
	
	/**
	 * Tells whether the running JDK keeps InetAddress state in a separate holder object; every
	 * field getter and setter below branches on this answer.
	 */
	private static boolean isInetAddressHolderSupported() {
		initInetAddressHolderSupport();
		return inetAddressHolderField.isSupported();
	}
	
	/**
	 * Creates each handle at most once, so repeated calls cost only null checks.
	 */
	private static void initInetAddressHolderSupport() {
		if (inetAddressHolder == null) {
			inetAddressHolder = new ObjectAccess(BuiltInSelfTest.NET, "java.net.InetAddress$InetAddressHolder");
		}
		if (inetAddressHolderField == null) {
			inetAddressHolderField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.holder");
		}
	}
	
	/**
	 * The three handles cover both places scope_id_set can live: directly on Inet6Address, or on
	 * its holder6 object.
	 */
	private static void initInet6AddressScopeIdSupport() {
		if (directScopeIdSetFieldAccess == null) {
			directScopeIdSetFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/Inet6Address.scope_id_set");
		}
		if (inet6AddressHolder6FieldAccess == null) {
			inet6AddressHolder6FieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/Inet6Address.holder6");
		}
		if (holder6ScopeIdSetFieldAccess == null) {
			holder6ScopeIdSetFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/Inet6Address$Inet6AddressHolder.scope_id_set");
		}
	}
	
	/**
	 * Caches the any-local (wildcard) address.
	 */
	static InetAddress localAddr = null;
	/**
	 * Whether IPv6 addresses are preferred; <code>false</code> by default.
	 */
	static Boolean preferIPv6 = false;
	
	/**
	 * Makes sure the java.net.InetSocketAddress class is initialized.
	 */
	@KeepClassMember
	static void __post_init_class() {
		// Forces the static initializer of InetSocketAddress to run at this point.
		ObjectAccess inetSocketAddressAccess = new ObjectAccess(
				BuiltInSelfTest.NET, "java.net.InetSocketAddress");
		inetSocketAddressAccess.ensureClassInitialized();
	}
	
	/**
	 * Ring position for fromHostCache. A char wraps at 65536 and each step adds 8192, so the top
	 * three bits cycle through 0 to 7. For example, 0 goes to slot 0, 8192 to slot 1 and 57344 to
	 * slot 7, and the next step, 57344 + 8192, wraps back to 0.
	 */
	static char nextMRUIndex = (char)0;
	/**
	 * Holds the eight structs most recently linked by fromStruct, which keeps them and the guest
	 * object each one points to referenced.
	 */
	static InetAddressStruct[] fromHostCache = new InetAddressStruct[8];
	static {
		// One shared placeholder fills every slot, so the array never holds null.
		InetAddressStruct dummy = new InetAddressStruct();
		for (int i = 0; i < 8; i++) {
			fromHostCache[i] = dummy;
		}
	}
	
	/**
	 * Copies the host name, raw address bytes and family into a fresh struct, with type 1 for
	 * IPv4, 2 for IPv6 and 0 for anything else. A null address gives a null struct, so callers can
	 * pass optional addresses such as a missing broadcast.
	 */
	public static InetAddressStruct toStruct(InetAddress inet) {
		if (inet == null) {
			return null;
		}
		
		InetAddressStruct struct = new InetAddressStruct();
		struct.setHostname(getHostName(inet));
		struct.setLongAddress(inet.getAddress());
		if (inet instanceof Inet4Address) {
			struct.setType((byte) 1);
		}
		else if (inet instanceof Inet6Address) {
			struct.setType((byte) 2);
			if (GET_SCOPE_ID_METHOD_ACCESS.isSupported()) {
				struct.setScopeId(GET_SCOPE_ID_METHOD_ACCESS.invokeInt((Inet6Address)inet));
			}
			// scope_id_set is read from whichever place the JDK has it: first the address itself,
			// then its holder6 object. If neither exists it is recorded as false, so fromStruct
			// will later use the constructor without a scope id.
			initInet6AddressScopeIdSupport();
			if (directScopeIdSetFieldAccess.isSupported()) {
				struct.setScopeIdSet(directScopeIdSetFieldAccess.getBoolean(inet));
			}
			else if (holder6ScopeIdSetFieldAccess.isSupported()) {
				struct.setScopeIdSet(holder6ScopeIdSetFieldAccess.getBoolean(inet6AddressHolder6FieldAccess.getObject(inet)));
			}
			else {
				struct.setScopeIdSet(false);
			}
		}
		else {
			VMLog.__assert(false, "not sure what type this is");
			struct.setType((byte) 0);
		}
		
		return struct;
	}
	
	/**
	 * Reverses toStruct. A struct that already carries a guest object returns that same object, so
	 * repeated conversions of one struct give one InetAddress.
	 */
	public static InetAddress fromStruct(InetAddressStruct struct) {
		
		if (struct == null) {
			return null;
		}
		
		Object guest;
		if ((guest = struct.getGuest()) != null) {
			return (InetAddress)guest;
		}
		
		InetAddress newVal;
		if (struct.getType() == 1) {
			newVal = newInet4Address(struct.getHostname(), struct.getLongAddress(), -1);
		}
		else if (struct.getType() == 2) {
			newVal = newInet6Address(struct);
		}
		else {
			VMLog.__assert(false, "not sure what type this is");
			return null;
		}
		
		// Only structs with a host part are linked to their new guest and placed in the ring; any
		// other struct is converted afresh on each call.
		if (struct.getHost() != null) {
			struct.setGuest(newVal);
			// add to MRU
			char this_i;
			// Saves the current index in this_i and advances the shared index in one expression;
			// this_i >> 13 then maps it to a slot from 0 to 7.
			nextMRUIndex = (char)((this_i = nextMRUIndex) + 8192);
			fromHostCache[this_i >> 13] = struct;
		}
		
		return newVal;
	}
	
	private static ObjectAccess inetAddressHolder;
	private static ObjectAccess<Inet4Address> inet4AddressAccess;
	/**
	 * The {@link java.net.InetAddress} holder field, if present.
	 */
	private static FieldAccess inetAddressHolderField;
	private static FieldAccess familyFieldAccess;
	private static FieldAccess hostNameFieldAccess;
	private static FieldAccess addressFieldAccess;
	/**
	 * Allocates a new {@link Inet4Address}.
	 */
	static Inet4Address newInet4Address(String hostName, byte[] addr, int mode) {
		if (inet4AddressAccess == null) {
			inet4AddressAccess = new ObjectAccess<Inet4Address>(
				BuiltInSelfTest.NET, "java.net.Inet4Address");
		}
		Inet4Address inet4Address = inet4AddressAccess.allocateInstance();
		
		if (isInetAddressHolderSupported()) {
			Object holder = inetAddressHolder.allocateInstance();
			inetAddressHolderField.setObject(inet4Address, holder);
		}
		setHostName(inet4Address, hostName);
		setFamily(inet4Address, 1 /*AF_INET*/);
		// Packs the four address bytes into the int that the address field holds.
		setAddress(inet4Address, NetworkUtils.ip4ByteArrayToInt(addr));
		return inet4Address;
	}
	
	/**
	 * The handle is cached on first use for whichever layout is active, and later calls reuse it
	 * without choosing again.
	 */
	private static void setFamily(Inet4Address addr, int family) {
		if (isInetAddressHolderSupported()) {
			if (familyFieldAccess == null) {
				familyFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress$InetAddressHolder.family");
			}
			familyFieldAccess.setInt(inetAddressHolderField.getObject(addr), family);
		}
		else {
			if (familyFieldAccess == null) {
				familyFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.family");
			}
			familyFieldAccess.setInt(addr, family);
		}
	}
	
	/**
	 * Reads the stored host name field directly instead of calling InetAddress.getHostName, which
	 * may start a reverse lookup.
	 */
	private static String getHostName(InetAddress addr) {
		if (isInetAddressHolderSupported()) {
			if (hostNameFieldAccess == null) {
				hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress$InetAddressHolder.hostName");
			}
			return hostNameFieldAccess.getString(inetAddressHolderField.getObject(addr));
		}
		else {
			if (hostNameFieldAccess == null) {
				hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.hostName");
			}
			return hostNameFieldAccess.getString(addr);
		}
	}
	
	/**
	 * Writes the host name field directly, using the same layout choice as getHostName.
	 */
	private static void setHostName(InetAddress addr, String hostName) {
		if (isInetAddressHolderSupported()) {
			if (hostNameFieldAccess == null) {
				hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress$InetAddressHolder.hostName");
			}
			hostNameFieldAccess.setObject(inetAddressHolderField.getObject(addr), hostName);
		}
		else {
			if (hostNameFieldAccess == null) {
				hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.hostName");
			}
			hostNameFieldAccess.setString(addr, hostName);
		}
	}
	
	/**
	 * Called from newInet4Address with the packed IPv4 value produced by NetworkUtils.
	 */
	private static void setAddress(InetAddress addr, int address) {
		if (isInetAddressHolderSupported()) {
			if (addressFieldAccess == null) {
				addressFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress$InetAddressHolder.address");
			}
			addressFieldAccess.setInt(inetAddressHolderField.getObject(addr), address);
		}
		else {
			if (addressFieldAccess == null) {
				addressFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.address");
			}
			addressFieldAccess.setInt(addr, address);
		}
	}
	
	/**
	 * Hooked as an empty method, so the JDK's own InetAddress.init does no work.
	 */
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.init()V",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static void init(Tag tag, Class<?> ignore) {
		// nothing to do
	}
	
	/**
	 * Converts the address and the interface to structs and lets the host backend do the probe; a
	 * null interface becomes a null struct.
	 */
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.isReachable(Ljava/net/NetworkInterface;II)Z",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static boolean isReachable(
			Tag tag, InetAddress prime, NetworkInterface netif, int ttl, int timeout) throws IOException {
		return InetAddressBackend.isReachable(
				toStruct(prime),
				NetworkInterfaceHandle.toStruct(netif),
				ttl, timeout);
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static String getCanonicalHostName(Tag tag, InetAddress prime)
			throws UnknownHostException {
		// The textual address is checked against the lookup policy before any reverse lookup, and
		// a denied address throws UnknownHostException.
		String host = prime.getHostAddress();
		verifyDNSLookupIsAllowed(host);
		return InetAddressBackend.getCanonicalHostName(toStruct(prime));
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static String getHostFromNameService(Tag tag, Class<?> ignore, InetAddress addr, boolean check) {
		String host = addr.getHostAddress();
		// When the lookup is denied, the numeric address text is returned as the name instead of
		// failing.
		if (! DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
			return host;
		}
		String hostname = InetAddressBackend.getHostName(toStruct(addr), check);
		// Stores the resolved name in the address object itself, then returns it.
		setHostName(addr, hostname);
		return hostname;
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static InetAddress[] getAllByName(Tag tag, Class<?> ignore, String host)
			throws UnknownHostException {
		verifyDNSLookupIsAllowed(host);
		InetAddressStruct[] raw = InetAddressBackend.getAllByName(host);
		InetAddress[] retval = new InetAddress[raw.length];
		
		// A null host, an empty host and "localhost" all count as a request for the local host.
		boolean isLocalHost = host == null || host.length() == 0 || host.equals("localhost");
		
		for (int i = 0; i < retval.length; i++) {
			if (isLocalHost) {
				// replace a "localhost" entry of the non-preferred family
				if (preferIPv6) {
					if (raw[i].getType() == 1 &&
							"localhost".equals(raw[i].getHostname())) {
						// construct a new IPv6 host
						retval[i] = makeIPv6LocalHost();
						continue;
					}
				}
				else {
					if (raw[i].getType() == 2 &&
							"localhost".equals(raw[i].getHostname())) {
						// construct a new IPv4 host
						retval[i] = makeIPv4LocalHost();
						continue;
					}
				}
			}
			retval[i] = fromStruct(raw[i]);
		}
		
		return retval;
	}
	
	/**
	 * Builds ::1, the IPv6 loopback address, under the name "localhost".
	 */
	private static InetAddress makeIPv6LocalHost() {
		byte[] loopback = {
				0, 0, 0, 0,	0, 0, 0, 0,
				0, 0, 0, 0,	0, 0, 0, 1
			};
		return PrivilegedAccessor.newInet6Address("localhost", loopback);
	}
	
	private static InetAddress makeIPv4LocalHost() {
		return PrivilegedAccessor.getInet4LoopbackAddress();
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getLocalHost()Ljava/net/InetAddress;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static InetAddress getLocalHost(Tag tag, Class<?> ignore)
			throws UnknownHostException {
		
		// A null struct from the backend becomes an UnknownHostException.
		InetAddressStruct struct = InetAddressBackend.getLocalHost();
		if (struct == null) {
			throw new UnknownHostException();
		}
		
		InetAddress host = fromStruct(struct);
		
		// prefer IPv6?
		if (preferIPv6) {
			if (struct.getType() == 1 &&
					"localhost".equals(struct.getHostname())) {
				// construct a new IPv6 host
				host = makeIPv6LocalHost();
			}
		}
		else {
			if (struct.getType() == 2 &&
					"localhost".equals(struct.getHostname())) {
				// construct a new IPv4 host
				host = makeIPv4LocalHost();
			}
		}
		
		// check security manager
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try {
				sm.checkConnect(host.getHostName(), -1);
			}
			catch (SecurityException e) {
				host = getAllByName(tag, ignore, "127.0.0.1")[0];
			}
		}
		
		return host;
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getAllByName0(Ljava/lang/String;Z)[Ljava/net/InetAddress;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static InetAddress[] getAllByName0(Tag tag, Class<?> clazz, String host, boolean check)
			throws UnknownHostException {
		// The older form without a requested address delegates with a null reqAddr.
		return getAllByName0(tag, clazz, host, null, check);
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getAllByName0(Ljava/lang/String;Ljava/net/InetAddress;Z)[Ljava/net/InetAddress;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static InetAddress[] getAllByName0(Tag tag, Class<?> ignore, String host, InetAddress reqAddr, boolean check)
			throws UnknownHostException {
		// check
		if (check) {
			// When check is set, the security manager sees the host before the backend is asked; a
			// null reqAddr stays a null struct.
			SecurityManager security = System.getSecurityManager();
			if (security != null)
				security.checkConnect(host, -1);
		}
		InetAddressStruct[] raw = InetAddressBackend.getAllByName0(host, toStruct(reqAddr), check);
		InetAddress[] retval = new InetAddress[raw.length];
		
		for (int i = 0; i < retval.length; i++) {
			retval[i] = fromStruct(raw[i]);
		}
		
		return retval;
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddressImplFactory.isIPv6Supported()Z",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static boolean isIPv6Supported(Tag tag, Class<?> ignore) {
		return InetAddressBackend.isIPv6Supported();
	}
	
	// no-op for Inet4Address.init()V
	@MethodHookFor(override = false,
		method = "java/net/Inet4Address.init()V",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static void setup4(Tag tag, Class<?> ignore) {
		// nothing
	}
	
	// no-op for Inet6Address.init()V
	@MethodHookFor(override = false,
		method = "java/net/Inet6Address.init()V",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static void setup6(Tag tag, Class<?> ignore) {
		// nothing
	}
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.anyLocalAddress()Ljava/net/InetAddress;",
		jre = { ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static InetAddress anyLocalAddress(Tag tag, Class<?> ignore) {
		// Resolved once and then cached, so the preferIPv6 value at the first call fixes the
		// address family for all later calls.
		if (localAddr == null) {
			InetAddressStruct inet = InetAddressBackend.anyLocalAddress(preferIPv6);
			localAddr = fromStruct(inet);
		}
		return localAddr;
	}
	
	private static InetAddress loopbackAddress;
	
	@MethodHookFor(override = false,
		method = "java/net/InetAddress.getLoopbackAddress()Ljava/net/InetAddress;",
		jre = { ORACLE_7, ORACLE_8 },
		os = { LINUX, SOLARIS, WINDOWS }
	)
	public static InetAddress getLoopbackAddress(Tag tag, Class<?> ignore) {
		// Fetched from the backend on the first call and cached the same way as localAddr.
		if (loopbackAddress == null) {
			InetAddressStruct struct = InetAddressBackend.getLoopbackAddress();
			loopbackAddress = fromStruct(struct);
		}
		
		return loopbackAddress;
	}
	
	/**
	 * Uses the three-argument constructor when the struct has a scope id and the JDK offers that
	 * constructor. Otherwise it falls back to the two-argument constructor, and the scope id is
	 * not applied.
	 */
	private static InetAddress newInet6Address(InetAddressStruct struct) {
		if (struct.isScopeIdSet()) {
			if (INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS == null) {
				INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS = new ConstructorAccess<Inet6Address>(
						BuiltInSelfTest.NET, "java/net/Inet6Address.<init>(Ljava/lang/String;[BI)V");
			}
			if (INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS.isSupported()) {
				return INET6ADDRESS_WITH_SCOPE_ID_CONSTRUCTOR_ACCESS.newInstance(
						struct.getHostname(), struct.getLongAddress(), struct.getScopeId());
			}
		}
		if (INET6ADDRESS_CONSTRUCTOR_ACCESS == null) {
			INET6ADDRESS_CONSTRUCTOR_ACCESS = new ConstructorAccess<Inet6Address>(
					BuiltInSelfTest.NET, "java/net/Inet6Address.<init>(Ljava/lang/String;[B)V");
		}
		return INET6ADDRESS_CONSTRUCTOR_ACCESS.newInstance(
				struct.getHostname(), struct.getLongAddress());
	}
	
	/**
	 * Constructs JDK-internal objects directly with the new operator rather than through the
	 * reflective handles above.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static InetAddress newInet6Address(String string, byte[] loopback) {
			return new Inet6Address(string, loopback);
		}
		
		private static InetAddress getInet4LoopbackAddress() {
			// The IPv4 loopback address comes from a new Inet4AddressImpl instance.
			return new Inet4AddressImpl().loopbackAddress();
		}
	}
	
	// guest field stuff
	private static FieldAccess directScopeIdSetFieldAccess;
	/**
	 * Handle for Inet6Address.holder6, used to reach scope_id_set when the holder layout is in
	 * use.
	 */
	private static FieldAccess inet6AddressHolder6FieldAccess;
	private static FieldAccess holder6ScopeIdSetFieldAccess;
}
