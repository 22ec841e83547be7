/*
 * Routes the socket operations of the JDK datagram socket implementations named in each annotation
 * to a per-socket DatagramSocketFrontend. Every forwarding hook receives a Tag and the
 * DatagramSocketImpl and asks getGuestImpl for the frontend stored in that tag, creating it on
 * first use. It then passes on its remaining arguments, results and exceptions unchanged. Each
 * forwarded operation appears three times: once for PlainDatagramSocketImpl, and once each for the
 * TwoStacks and DualStack variants listed only for JRE 7 and 8 on Windows; all three reach the
 * same frontend method. The init-style hooks, marked override = false and taking a Class instead
 * of an impl, do nothing, and dataAvailable answers 0 without consulting the frontend.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

@Inaccessible
@SuppressWarnings({"unused", "rawtypes"})
public final class DatagramSocketHandle {
	// Lazily binds one DatagramSocketFrontend to a tag with a double-checked pattern. The frontend
	// is found through the tag alone, so two hooks given the same tag share one frontend whatever
	// impl they pass. Whichever hook a tag meets first creates the frontend, so create need not
	// run before bind, send or any other forwarded call for the lookup to succeed. A null tag
	// fails with a NullPointerException on the first field read.
	static DatagramSocketFrontend getGuestImpl(DatagramSocketImpl impl, Tag tag) {
		// Unlocked fast path: once a frontend has been stored, later calls skip the monitor
		// entirely.
		Object res = tag.reference;
		// The cast holds only while nothing else stores a different type in tag.reference; any
		// other object there makes every hook in this class throw ClassCastException.
		if (res != null)
			return (DatagramSocketFrontend)res;
		
		// Locks on the tag itself, so threads working on different sockets never contend with each
		// other, only threads sharing one tag.
		synchronized (tag) {
			// Re-checks under the lock because another thread may have stored a frontend between
			// the unlocked read and acquiring the monitor. For example, send and receive racing on
			// a fresh tag both see null above. The first to lock creates frontend F, and the
			// second finds F here and skips creation, so both return F.
			if (tag.reference == null)
				tag.reference = new DatagramSocketFrontend();
			
			// Re-read inside the lock so the value returned is the one now stored, whether this
			// thread created it or found one already there.
			res = tag.reference;
		}
		
		// Reached only through the locked path; the result is never null because the branch above
		// fills any empty reference.
		return (DatagramSocketFrontend)res;
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.create()V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void create(Tag tag, DatagramSocketImpl impl) throws SocketException {
		// The frontend's create may throw SocketException, which passes straight through to the
		// JDK caller. A frontend already made by an earlier call on this tag is reused rather than
		// replaced.
		getGuestImpl(impl, tag).create();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.create()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_create(Tag tag, DatagramSocketImpl impl) throws SocketException {
		// Same forwarding as the PlainDatagramSocketImpl create hook, so the TwoStacks variant
		// reaches the identical frontend logic for a given tag.
		getGuestImpl(impl, tag).create();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.create()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_create(Tag tag, DatagramSocketImpl impl) throws SocketException {
		// DualStack variant of create; like the other two, it only looks up or makes the tag's
		// frontend and delegates.
		getGuestImpl(impl, tag).create();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.setDatagramSocket(Ljava/net/DatagramSocket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void setDatagramSocket(Tag tag, DatagramSocketImpl impl, DatagramSocket socket) {
		// Hands the DatagramSocket reference to the frontend; this hook lists only JRE 7 and 8,
		// even for PlainDatagramSocketImpl.
		getGuestImpl(impl, tag).setDatagramSocket(socket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.setDatagramSocket(Ljava/net/DatagramSocket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_setDatagramSocket(Tag tag, DatagramSocketImpl impl, DatagramSocket socket) {
		// TwoStacks variant storing the owning socket through the same frontend call as the Plain
		// hook.
		getGuestImpl(impl, tag).setDatagramSocket(socket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.setDatagramSocket(Ljava/net/DatagramSocket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_setDatagramSocket(Tag tag, DatagramSocketImpl impl, DatagramSocket socket) {
		// DualStack variant; after this call the matching getDatagramSocket hook on the same tag
		// reads back through the same frontend.
		getGuestImpl(impl, tag).setDatagramSocket(socket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.getDatagramSocket()Ljava/net/DatagramSocket;",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	DatagramSocket getDatagramSocket(Tag tag, DatagramSocketImpl impl) {
		// Returns whatever the frontend reports, including null if the frontend returns it;
		// nothing is cached in this class.
		return getGuestImpl(impl, tag).getDatagramSocket();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.getDatagramSocket()Ljava/net/DatagramSocket;",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	DatagramSocket TwoStacksPlainDatagramSocketImpl_getDatagramSocket(Tag tag, DatagramSocketImpl impl) {
		// TwoStacks variant of the socket getter, answered by the tag's shared frontend.
		return getGuestImpl(impl, tag).getDatagramSocket();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.getDatagramSocket()Ljava/net/DatagramSocket;",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	DatagramSocket DualStackPlainDatagramSocketImpl_getDatagramSocket(Tag tag, DatagramSocketImpl impl) {
		// DualStack variant of the socket getter, with the same pass-through result.
		return getGuestImpl(impl, tag).getDatagramSocket();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.bind(ILjava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void bind(Tag tag, DatagramSocketImpl impl, int port, InetAddress inetAddress) throws SocketException {
		// Port comes before the address here, matching the bind(ILjava/net/InetAddress;)V
		// descriptor; connect below takes them in the opposite order. A SocketException from the
		// frontend reaches the caller unchanged.
		getGuestImpl(impl, tag).bind(port, inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.bind(ILjava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_bind(Tag tag, DatagramSocketImpl impl, int port, InetAddress inetAddress) throws SocketException {
		// TwoStacks variant of bind, forwarding port then address exactly as the Plain hook does.
		getGuestImpl(impl, tag).bind(port, inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.bind(ILjava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_bind(Tag tag, DatagramSocketImpl impl, int port, InetAddress inetAddress) throws SocketException {
		// DualStack variant of bind; all three bind hooks share one frontend per tag, so binding
		// state is not split by variant.
		getGuestImpl(impl, tag).bind(port, inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.send(Ljava/net/DatagramPacket;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void send(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// Forwards the whole DatagramPacket object; any IOException the frontend raises while
		// sending propagates to the JDK caller.
		getGuestImpl(impl, tag).send(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.send(Ljava/net/DatagramPacket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_send(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// TwoStacks variant of send, delegating to the same frontend method with the same packet.
		getGuestImpl(impl, tag).send(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.send(Ljava/net/DatagramPacket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_send(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// DualStack variant of send; behaviour depends only on the frontend, not on which JDK
		// class was hooked.
		getGuestImpl(impl, tag).send(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.connect(Ljava/net/InetAddress;I)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void connect(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress, int port) throws SocketException {
		// Address comes first and port second, following connect(Ljava/net/InetAddress;I)V, the
		// reverse of bind's parameter order. Swapping them while editing would not compile against
		// the frontend's call only if its types differ, so keep the descriptor order.
		getGuestImpl(impl, tag).connect(inetAddress, port);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.connect(Ljava/net/InetAddress;I)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_connect(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress, int port) throws SocketException {
		// TwoStacks variant of connect, keeping the address-then-port order of the descriptor.
		getGuestImpl(impl, tag).connect(inetAddress, port);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.connect(Ljava/net/InetAddress;I)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_connect(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress, int port) throws SocketException {
		// DualStack variant of connect; failures surface as SocketException from the frontend.
		getGuestImpl(impl, tag).connect(inetAddress, port);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.disconnect()V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void disconnect(Tag tag, DatagramSocketImpl impl) {
		// Declares no checked exception, matching the JDK method, so the frontend's disconnect can
		// only fail with an unchecked one here.
		getGuestImpl(impl, tag).disconnect();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.disconnect()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_disconnect(Tag tag, DatagramSocketImpl impl) {
		// TwoStacks variant of disconnect delegating to the shared frontend.
		getGuestImpl(impl, tag).disconnect();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.disconnect()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_disconnect(Tag tag, DatagramSocketImpl impl) {
		// DualStack variant of disconnect; the frontend stays in the tag afterwards and can be
		// reconnected through the connect hooks.
		getGuestImpl(impl, tag).disconnect();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.peek(Ljava/net/InetAddress;)I",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	int peek(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// Passes the InetAddress argument to the frontend and returns its int result unchanged.
		return getGuestImpl(impl, tag).peek(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.peek(Ljava/net/InetAddress;)I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int TwoStacksPlainDatagramSocketImpl_peek(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// TwoStacks variant of peek with the same pass-through result and IOException behaviour.
		return getGuestImpl(impl, tag).peek(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.peek(Ljava/net/InetAddress;)I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int DualStackPlainDatagramSocketImpl_peek(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// DualStack variant of peek, answered by the tag's shared frontend.
		return getGuestImpl(impl, tag).peek(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.peekData(Ljava/net/DatagramPacket;)I",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	int peekData(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// Forwards the packet to peekData and returns the frontend's int unchanged; the packet
		// object is the caller's, passed by reference.
		return getGuestImpl(impl, tag).peekData(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.peekData(Ljava/net/DatagramPacket;)I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int TwoStacksPlainDatagramSocketImpl_peekData(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// TwoStacks variant of peekData, identical in effect to the Plain hook.
		return getGuestImpl(impl, tag).peekData(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.peekData(Ljava/net/DatagramPacket;)I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int DualStackPlainDatagramSocketImpl_peekData(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// DualStack variant of peekData, sharing the tag's frontend with the other two.
		return getGuestImpl(impl, tag).peekData(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.receive(Ljava/net/DatagramPacket;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void receive(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// Under the DatagramSocketImpl contract, receive fills the caller's packet in place. The
		// same packet object is passed on and nothing is returned here, so any filling is done by
		// the frontend.
		getGuestImpl(impl, tag).receive(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.receive(Ljava/net/DatagramPacket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_receive(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// TwoStacks variant of receive, delegating the same packet to the shared frontend.
		getGuestImpl(impl, tag).receive(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.receive(Ljava/net/DatagramPacket;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_receive(Tag tag, DatagramSocketImpl impl, DatagramPacket datagramPacket) throws IOException {
		// DualStack variant of receive; an IOException from the frontend reaches the caller
		// unchanged.
		getGuestImpl(impl, tag).receive(datagramPacket);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.setTTL(B)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void setTTL(Tag tag, DatagramSocketImpl impl, byte value) throws IOException {
		// Byte-typed TTL setter matching setTTL(B)V; it is kept separate from the int-typed
		// setTimeToLive hooks below, and each calls its own frontend method.
		getGuestImpl(impl, tag).setTTL(value);
	}
	

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.setTTL(B)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_setTTL(Tag tag, DatagramSocketImpl impl, byte value) throws IOException {
		// TwoStacks variant of the byte TTL setter.
		getGuestImpl(impl, tag).setTTL(value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.setTTL(B)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_setTTL(Tag tag, DatagramSocketImpl impl, byte value) throws IOException {
		// DualStack variant of the byte TTL setter, forwarding the value unconverted.
		getGuestImpl(impl, tag).setTTL(value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.getTTL()B",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	byte getTTL(Tag tag, DatagramSocketImpl impl) throws IOException {
		// Returns the frontend's byte unchanged, matching the B return letter of getTTL()B.
		return getGuestImpl(impl, tag).getTTL();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.getTTL()B",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	byte TwoStacksPlainDatagramSocketImpl_getTTL(Tag tag, DatagramSocketImpl impl) throws IOException {
		// TwoStacks variant of the byte TTL getter.
		return getGuestImpl(impl, tag).getTTL();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.getTTL()B",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	byte DualStackPlainDatagramSocketImpl_getTTL(Tag tag, DatagramSocketImpl impl) throws IOException {
		// DualStack variant of the byte TTL getter, read from the tag's shared frontend.
		return getGuestImpl(impl, tag).getTTL();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.setTimeToLive(I)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void setTimeToLive(Tag tag, DatagramSocketImpl impl, int value) throws IOException {
		// Int-typed TTL setter for setTimeToLive(I)V; the int goes to the frontend as is, with no
		// narrowing to a byte here.
		getGuestImpl(impl, tag).setTimeToLive(value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.setTimeToLive(I)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_setTimeToLive(Tag tag, DatagramSocketImpl impl, int value) throws IOException {
		// TwoStacks variant of the int TTL setter.
		getGuestImpl(impl, tag).setTimeToLive(value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.setTimeToLive(I)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_setTimeToLive(Tag tag, DatagramSocketImpl impl, int value) throws IOException {
		// DualStack variant of the int TTL setter, reaching the same frontend method.
		getGuestImpl(impl, tag).setTimeToLive(value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.getTimeToLive()I",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	int getTimeToLive(Tag tag, DatagramSocketImpl impl) throws IOException {
		// Returns the frontend's int unchanged; whether it agrees with getTTL depends only on the
		// frontend.
		return getGuestImpl(impl, tag).getTimeToLive();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.getTimeToLive()I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int TwoStacksPlainDatagramSocketImpl_getTimeToLive(Tag tag, DatagramSocketImpl impl) throws IOException {
		// TwoStacks variant of the int TTL getter.
		return getGuestImpl(impl, tag).getTimeToLive();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.getTimeToLive()I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int DualStackPlainDatagramSocketImpl_getTimeToLive(Tag tag, DatagramSocketImpl impl) throws IOException {
		// DualStack variant of the int TTL getter.
		return getGuestImpl(impl, tag).getTimeToLive();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.join(Ljava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void join(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// Single-address join taking only an InetAddress; the interface-aware form is joinGroup
		// further down.
		getGuestImpl(impl, tag).join(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.join(Ljava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_join(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// TwoStacks variant of the single-address join.
		getGuestImpl(impl, tag).join(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.join(Ljava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_join(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// DualStack variant of the single-address join; an IOException from the frontend
		// propagates.
		getGuestImpl(impl, tag).join(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.leave(Ljava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void leave(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// Single-address leave, mirroring join with the same InetAddress argument.
		getGuestImpl(impl, tag).leave(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.leave(Ljava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_leave(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// TwoStacks variant of the single-address leave.
		getGuestImpl(impl, tag).leave(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.leave(Ljava/net/InetAddress;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_leave(Tag tag, DatagramSocketImpl impl, InetAddress inetAddress) throws IOException {
		// DualStack variant of the single-address leave.
		getGuestImpl(impl, tag).leave(inetAddress);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.joinGroup(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void joinGroup(Tag tag, DatagramSocketImpl impl, SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		// Forwards both the group SocketAddress and the NetworkInterface in descriptor order;
		// whatever the frontend does with a null interface is left to it.
		getGuestImpl(impl, tag).joinGroup(socketAddress, networkInterface);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.joinGroup(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_joinGroup(Tag tag, DatagramSocketImpl impl, SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		// TwoStacks variant of joinGroup, passing the same two arguments.
		getGuestImpl(impl, tag).joinGroup(socketAddress, networkInterface);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.joinGroup(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_joinGroup(Tag tag, DatagramSocketImpl impl, SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		// DualStack variant of joinGroup, reaching the shared frontend.
		getGuestImpl(impl, tag).joinGroup(socketAddress, networkInterface);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.leaveGroup(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void leaveGroup(Tag tag, DatagramSocketImpl impl, SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		// Counterpart of joinGroup, forwarding the address and interface pair in the same order.
		getGuestImpl(impl, tag).leaveGroup(socketAddress, networkInterface);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.leaveGroup(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_leaveGroup(Tag tag, DatagramSocketImpl impl, SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		// TwoStacks variant of leaveGroup.
		getGuestImpl(impl, tag).leaveGroup(socketAddress, networkInterface);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.leaveGroup(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_leaveGroup(Tag tag, DatagramSocketImpl impl, SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		// DualStack variant of leaveGroup; an IOException from the frontend reaches the caller.
		getGuestImpl(impl, tag).leaveGroup(socketAddress, networkInterface);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.close()V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void close(Tag tag, DatagramSocketImpl impl) {
		// Nothing here clears tag.reference, so the closed frontend stays attached. Any later hook
		// on the same tag, including create, reaches that same object rather than a fresh one.
		getGuestImpl(impl, tag).close();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.close()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_close(Tag tag, DatagramSocketImpl impl) {
		// TwoStacks variant of close, delegating to the tag's existing or newly made frontend.
		getGuestImpl(impl, tag).close();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.close()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_close(Tag tag, DatagramSocketImpl impl) {
		// DualStack variant of close; a close on a tag never used before first creates a frontend
		// just to close it.
		getGuestImpl(impl, tag).close();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.getLocalPort()I",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	int getLocalPort(Tag tag, DatagramSocketImpl impl) {
		// Returns the frontend's int directly and declares no checked exception, matching
		// getLocalPort()I.
		return getGuestImpl(impl, tag).getLocalPort();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.getLocalPort()I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int TwoStacksPlainDatagramSocketImpl_getLocalPort(Tag tag, DatagramSocketImpl impl) {
		// TwoStacks variant of getLocalPort.
		return getGuestImpl(impl, tag).getLocalPort();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.getLocalPort()I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int DualStackPlainDatagramSocketImpl_getLocalPort(Tag tag, DatagramSocketImpl impl) {
		// DualStack variant of getLocalPort, read from the shared frontend.
		return getGuestImpl(impl, tag).getLocalPort();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.setOption(ILjava/lang/Object;)V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void setOption(Tag tag, DatagramSocketImpl impl, int optionID, Object value) throws SocketException {
		// Option ID and untyped value go to the frontend as received; interpreting the ID and
		// casting the value are left to it. Failures surface as SocketException.
		getGuestImpl(impl, tag).setOption(optionID, value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.setOption(ILjava/lang/Object;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_setOption(Tag tag, DatagramSocketImpl impl, int optionID, Object value) throws SocketException {
		// TwoStacks variant of setOption, forwarding the same ID and value.
		getGuestImpl(impl, tag).setOption(optionID, value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.setOption(ILjava/lang/Object;)V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_setOption(Tag tag, DatagramSocketImpl impl, int optionID, Object value) throws SocketException {
		// DualStack variant of setOption.
		getGuestImpl(impl, tag).setOption(optionID, value);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.getOption(I)Ljava/lang/Object;",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	Object getOption(Tag tag, DatagramSocketImpl impl, int optionID) throws IOException {
		// Returns the frontend's Object unchanged, unwrapped and uncast; this hook declares
		// IOException, broader than setOption's SocketException.
		return getGuestImpl(impl, tag).getOption(optionID);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = false,
								 method = "java/net/AbstractPlainDatagramSocketImpl.init()V",
								 jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void AbstractPlainDatagramSocketImpl_init(Tag tag, Class<?> wrapperClass) {
		
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.getOption(I)Ljava/lang/Object;",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	Object TwoStacksPlainDatagramSocketImpl_getOption(Tag tag, DatagramSocketImpl impl, int optionID) throws IOException {
		// TwoStacks variant of getOption, sharing the Plain hook's pass-through behaviour.
		return getGuestImpl(impl, tag).getOption(optionID);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.getOption(I)Ljava/lang/Object;",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	Object DualStackPlainDatagramSocketImpl_getOption(Tag tag, DatagramSocketImpl impl, int optionID) throws IOException {
		// DualStack variant of getOption, answered by the tag's shared frontend.
		return getGuestImpl(impl, tag).getOption(optionID);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = false,
								 method = "java/net/PlainDatagramSocketImpl.init()V",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	void init(Tag tag, Class<?> wrapperClass) {
		
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = false,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.init()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void TwoStacksPlainDatagramSocketImpl_init(Tag tag, Class<?> wrapperClass) {
		
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = false,
								 method = "java/net/DualStackPlainDatagramSocketImpl.initIDs()V",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	void DualStackPlainDatagramSocketImpl_initIDs(Tag tag, Class<?> wrapperClass) {
		
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/PlainDatagramSocketImpl.dataAvailable()I",
								 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
								 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	int dataAvailable(Tag tag, DatagramSocketImpl impl) {
		// Answers 0 without calling getGuestImpl, so this hook neither reads nor creates the tag's
		// frontend; a tag used only here keeps a null reference.
		return 0;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/TwoStacksPlainDatagramSocketImpl.dataAvailable()I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int TwoStacksPlainDatagramSocketImpl_dataAvailable(Tag tag, DatagramSocketImpl impl) {
		// TwoStacks variant with the same constant 0 and no frontend access.
		return 0;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	
	public static @MethodHookFor(override = true,
								 method = "java/net/DualStackPlainDatagramSocketImpl.dataAvailable()I",
								 jre = {JREInfo.ORACLE_7,JREInfo.ORACLE_8},
								 os = {OSInfo.WINDOWS})
	int DualStackPlainDatagramSocketImpl_dataAvailable(Tag tag, DatagramSocketImpl impl) {
		// DualStack variant, also a constant 0 independent of the socket's state.
		return 0;
	}
}
