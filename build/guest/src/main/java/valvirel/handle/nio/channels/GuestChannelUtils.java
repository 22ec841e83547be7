/*
 * Converts values between host-side backend objects and the guest's java.nio and java.net types
 * for the channel code in this package. Socket option names from the host are mapped to
 * StandardSocketOptions through a lazily built table that all threads share. InetSocketAddress
 * values are turned into InetSocketAddressStruct, and back, by reading their fields through
 * FieldAccess, either through the holder object or straight from the address. Host socket-channel
 * and file-lock backends are wrapped as guest objects. Guest ByteBuffers are reduced to their
 * ByteBufferBackend through the ByteBufferHooks proxy.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;
import valvirel.host.nio.channels.FileLockBackend;

@Inaccessible
public final class GuestChannelUtils {

	/**
	 * Fixed once when the class is initialised, and it picks the Windows or the Unix provider
	 * hooks in getTypeForGuest.
	 */
	private static final boolean IS_WINDOWS = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);
	/**
	 * Turns on the warning for unknown option names in getSocketOption.
	 */
	private static final boolean IS_DEBUG = DebugOptions.isDebug();

	/**
	 * Stays null until the first lookup. It is volatile so that a reader in getSocketOption sees
	 * the complete map that initStandardSocketOptions publishes.
	 */
	private static volatile HashMap<String, SocketOption> standardSocketOptions;
	/**
	 * These accessors are created on first use and then reused, and no lock guards them.
	 */
	private static ObjectAccess inetSocketAddressHolder;
	private static FieldAccess inetSocketAddressHolderField;
	/**
	 * Each per-field accessor points at either the holder's field or the InetSocketAddress field,
	 * depending on which branch of its getter creates it first.
	 */
	private static FieldAccess<String> hostNameFieldAccess;
	private static FieldAccess<InetAddress> addressFieldAccess;
	private static FieldAccess portFieldAccess;

	/**
	 * It is synchronized and checks for null again, so only one thread builds the map. The map is
	 * filled in a local and assigned only at the end, so readers never see it half filled. The
	 * return reads the static field, because the local is scoped to the if block.
	 */
	private static synchronized HashMap<String, SocketOption> initStandardSocketOptions() {
		if (standardSocketOptions == null) {
			HashMap<String, SocketOption> standardSocketOptions = new HashMap<String, SocketOption>();
			standardSocketOptions.put("IP_MULTICAST_IF", StandardSocketOptions.IP_MULTICAST_IF);
			standardSocketOptions.put("IP_MULTICAST_LOOP", StandardSocketOptions.IP_MULTICAST_LOOP);
			standardSocketOptions.put("IP_MULTICAST_TTL", StandardSocketOptions.IP_MULTICAST_TTL);
			standardSocketOptions.put("IP_TOS", StandardSocketOptions.IP_TOS);
			standardSocketOptions.put("SO_BROADCAST", StandardSocketOptions.SO_BROADCAST);
			standardSocketOptions.put("SO_KEEPALIVE", StandardSocketOptions.SO_KEEPALIVE);
			standardSocketOptions.put("SO_LINGER", StandardSocketOptions.SO_LINGER);
			standardSocketOptions.put("SO_RCVBUF", StandardSocketOptions.SO_RCVBUF);
			standardSocketOptions.put("SO_REUSEADDR", StandardSocketOptions.SO_REUSEADDR);
			standardSocketOptions.put("SO_SNDBUF", StandardSocketOptions.SO_SNDBUF);
			standardSocketOptions.put("TCP_NODELAY", StandardSocketOptions.TCP_NODELAY);
			GuestChannelUtils.standardSocketOptions = standardSocketOptions;
		}
		return standardSocketOptions;
	}

	/**
	 * The volatile field is read once into a local. Lookup is by exact name, so "SO_RCVBUF" gives
	 * StandardSocketOptions.SO_RCVBUF. A name not in the table gives null and is logged only in
	 * debug builds.
	 */
	static SocketOption getSocketOption(String name) {
		HashMap<String, SocketOption> options = standardSocketOptions;
		if (options == null) {
			options = initStandardSocketOptions();
		}
		SocketOption option = options.get(name);
		if (option != null) {
			return option;
		}
		if (IS_DEBUG) {
			VMLog.warn(LogCategory.NIO, "Got unknown socket option from host=" + name);
		}

		return null;
	}

	/**
	 * A null array gives null rather than an empty set. Names with no guest option are dropped and
	 * duplicates collapse, so {"SO_RCVBUF", "FOO", "SO_RCVBUF"} yields a one-element set. Callers
	 * cannot modify the result.
	 */
	static Set getSocketOptions(String[] supportedNames) {
		if (supportedNames == null) {
			return null;
		}
		Set guestSet = new HashSet(supportedNames.length);
		for (String name : supportedNames) {
			SocketOption guestOption = getSocketOption(name);
			if (guestOption != null) {
				guestSet.add(getSocketOption(name));
			}
		}
		return Collections.unmodifiableSet(guestSet);
	}

	/**
	 * Null gives null. Boxed numbers, String, Boolean and Character pass through unchanged.
	 * Socket-channel backends are wrapped by the provider hooks for the host OS, and file-lock
	 * backends are rebuilt from their saved state.
	 */
	static Object getTypeForGuest(Object hostType) {
		if (hostType == null) {
			return null;
		}
		Class clazz = hostType.getClass();

		if (hostType instanceof Number || clazz == String.class || clazz == Boolean.class || clazz == Character.class) {
			return hostType;
		}
		if (hostType instanceof AsynchronousSocketChannelBackend) {
			if (IS_WINDOWS) {
				return WindowsAsynchronousChannelProviderHooks.newSocketChannel(WindowsAsynchronousChannelProviderHooks.defaultChannelProvider, (AsynchronousSocketChannelBackend) hostType);
			}
			return UnixAsynchronousChannelProviderHooks.newSocketChannel(UnixAsynchronousChannelProviderHooks.defaultChannelProvider, (AsynchronousSocketChannelBackend) hostType);
		}
		if (hostType instanceof FileLockBackend) {
			FileLockBackend backend = (FileLockBackend) hostType;
			// The saved state is read by index as a channel, two Longs and a Boolean, in the order
			// newFileLockImpl takes them, with the backend passed last.
			Object[] savedAsyncState = backend.getSavedAsyncState();
			return FileLockImplHooksJava7Plus.newFileLockImpl(
				(AsynchronousFileChannel) savedAsyncState[0],
				(Long) savedAsyncState[1],
				(Long) savedAsyncState[2],
				(Boolean) savedAsyncState[3],
				backend
			);
		}
		// Any other type reaches this assertion and yields null.
		VMLog.__assert(false, "should not get here with type=" + clazz);
		return null;
	}

	/**
	 * Null gives null, and any SocketAddress that is not an InetSocketAddress throws
	 * UnsupportedAddressTypeException. The host name, address and port are read straight from the
	 * address's fields.
	 */
	static final InetSocketAddressStruct toStruct(SocketAddress address) {
		if (address == null) {
			return null;
		}
		if (!(address instanceof InetSocketAddress)) {
			throw new UnsupportedAddressTypeException();
		}
		InetSocketAddress socketAddress = (InetSocketAddress) address;
		InetSocketAddressStruct struct = new InetSocketAddressStruct();
		struct.setHost(getHostName(socketAddress));
		struct.setAddress(InetAddressHandle.toStruct(getAddr(socketAddress)));
		struct.setPort(getPort(socketAddress));
		return struct;
	}

	/**
	 * Only the address and port are used, so the host string that toStruct stores is not carried
	 * back.
	 */
	static final InetSocketAddress fromStruct(InetSocketAddressStruct struct) {
		if (struct == null) {
			return null;
		}
		return new InetSocketAddress(
			InetAddressHandle.fromStruct(struct.getAddress()),
			struct.getPort()
		);
	}

	/**
	 * Copies length buffers starting at offset. For example, offset 2 and length 3 map bufs[2..4]
	 * to backends[0..2]. Nothing is bounds- or null-checked here, so callers must pass a valid
	 * range.
	 */
	static ByteBufferBackend[] getBackends(ByteBuffer[] bufs, int offset, int length) {
		ByteBufferBackend[] backends = new ByteBufferBackend[length];
		for (int i = 0; i < length; i++) {
			backends[i] = PrivilegedAccessor.getBackend(bufs[offset + i]);
		}
		return backends;
	}

	/**
	 * Null gives null, whereas getBackends does not check its elements.
	 */
	static ByteBufferBackend getBackend(ByteBuffer buf) {
		if (buf == null) {
			return null;
		}
		return PrivilegedAccessor.getBackend(buf);
	}

	/**
	 * Makes sure the accessors exist, then asks whether the holder field exists in the running
	 * JRE. That answer chooses the holder path or the direct-field path in the three getters.
	 */
	private static boolean isInetSocketAddressHolderSupported() {
		initInetSocketAddressHolderSupport();
		return inetSocketAddressHolderField.isSupported();
	}

	/**
	 * Each accessor is created only on the first call and kept for later calls.
	 */
	private static void initInetSocketAddressHolderSupport() {
		if (inetSocketAddressHolder == null) {
			inetSocketAddressHolder =
				new ObjectAccess(
					BuiltInSelfTest.NET,
					"java.net.InetSocketAddress$InetSocketAddressHolder"
				);
		}
		if (inetSocketAddressHolderField == null) {
			inetSocketAddressHolderField = new FieldAccess(
				BuiltInSelfTest.NET,
				"java/net/InetSocketAddress.holder"
			);
		}
	}

	/**
	 * When the holder is supported, the hostname is read from the holder object; otherwise it is
	 * read from the address's own field. Whichever branch runs first creates the cached accessor,
	 * so its path stays fixed after that.
	 */
	private static String getHostName(InetSocketAddress addr) {
		if (isInetSocketAddressHolderSupported()) {
			initInetSocketAddressHolderSupport();
			if (hostNameFieldAccess == null) {
				hostNameFieldAccess =
					new FieldAccess(
						BuiltInSelfTest.NET,
						"java/net/InetSocketAddress$InetSocketAddressHolder.hostname"
					);
			}
			return hostNameFieldAccess.getString(inetSocketAddressHolderField.getObject(addr));
		}
		if (hostNameFieldAccess == null) {
			hostNameFieldAccess = new FieldAccess(
				BuiltInSelfTest.NET,
				"java/net/InetSocketAddress.hostname"
			);
		}
		return hostNameFieldAccess.getString(addr);
	}

	/**
	 * Follows the same holder-or-direct choice as getHostName, for the InetAddress.
	 */
	private static InetAddress getAddr(InetSocketAddress addr) {
		if (isInetSocketAddressHolderSupported()) {
			initInetSocketAddressHolderSupport();
			if (addressFieldAccess == null) {
				addressFieldAccess =
					new FieldAccess(
						BuiltInSelfTest.NET,
						"java/net/InetSocketAddress$InetSocketAddressHolder.addr"
					);
			}
			return addressFieldAccess.getObject(inetSocketAddressHolderField.getObject(addr));
		}
		if (addressFieldAccess == null) {
			addressFieldAccess = new FieldAccess(
				BuiltInSelfTest.NET,
				"java/net/InetSocketAddress.addr"
			);
		}
		return addressFieldAccess.getObject(addr);
	}

	/**
	 * Follows the same holder-or-direct choice, reading the port as an int.
	 */
	private static int getPort(InetSocketAddress addr) {
		if (isInetSocketAddressHolderSupported()) {
			initInetSocketAddressHolderSupport();
			if (portFieldAccess == null) {
				portFieldAccess =
					new FieldAccess(
						BuiltInSelfTest.NET,
						"java/net/InetSocketAddress$InetSocketAddressHolder.port"
					);
			}
			return portFieldAccess.getInt(inetSocketAddressHolderField.getObject(addr));
		}
		if (portFieldAccess == null) {
			portFieldAccess = new FieldAccess(
				BuiltInSelfTest.NET,
				"java/net/InetSocketAddress.port"
			);
		}
		return portFieldAccess.getInt(addr);
	}

	/**
	 * Reads the __byte_backend field of the buffer's ByteBufferHooks proxy.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		static ByteBufferBackend getBackend(ByteBuffer buffer) {
			return ByteBufferHooks.getProxy(buffer).__byte_backend;
		}

	}

}
