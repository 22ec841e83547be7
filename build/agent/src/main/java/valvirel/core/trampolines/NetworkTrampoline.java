/*
 * Intercepts bind, connect and accept on server, client and datagram sockets and asks a subclass,
 * stored once in a static field, whether each address and port may be used. A refusal is thrown
 * from the hook as a BindException or ConnectException. A SocketAddress that is not an
 * InetSocketAddress reaches the subclass as a null address and port 0. Client connects are checked
 * twice: first the local bind, then the remote target.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;

public abstract class NetworkTrampoline extends BootstrapTrampoline
{
	protected NetworkTrampoline()
	{
		if (impl == null)
			impl = this;
	}

	protected abstract boolean serverBindEvent(InetAddress address, int port);

	protected abstract boolean acceptEvent(InetAddress address, int port);

	protected abstract boolean connectEvent(InetAddress address, int port);

	protected abstract boolean bindEvent(InetAddress address, int port);

	private static IOException makeConnectException()
	{
		return new ConnectException("Connection refused");
	}

	private static IOException makeBindException()
	{
		return new BindException("Address already in use");
	}

	/**
	 * Any SocketAddress that is not an InetSocketAddress, including null, gives null, so event
	 * methods must accept a null address.
	 */
	private static InetAddress getAddress(SocketAddress addr)
	{
		if (addr instanceof InetSocketAddress)
			return ((InetSocketAddress)addr).getAddress();
		else
			return null;
	}

	private static int getPort(SocketAddress addr)
	{
		if (addr instanceof InetSocketAddress)
			return ((InetSocketAddress)addr).getPort();
		else
			return 0;
	}

	/**
	 * Socket.getLocalPort reports -1 for an unbound socket, so this clamps it to 0. For example,
	 * -1 becomes 0 and 5000 stays 5000.
	 */
	private static int getLocalPort(Socket soc)
	{
		return Math.max(soc.getLocalPort(), 0);
	}

	/*
	 * Server side
	 */

	@EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;)V")
	public static Object bind(Object proxy, ServerSocket self, SocketAddress addr)
		throws IOException
	{
		// An allowed bind returns null. A refused one throws a BindException with the usual
		// "already in use" text.
		if (impl.serverBindEvent(getAddress(addr), getPort(addr)))
			return null;
		else
			throw makeBindException();
	}

	@EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;I)V")
	public static Object bind(Object proxy, ServerSocket self, SocketAddress addr, int backlog)
		throws IOException
	{
		if (impl.serverBindEvent(getAddress(addr), getPort(addr)))
			return null;
		else
			throw makeBindException();
	}

	/**
	 * Unlike the enter hooks, this one takes the call's place and performs the real accept itself.
	 */
	@InvokeHookFor(method = "java/net/ServerSocket.accept()Ljava/net/Socket;")
	public static Socket accept(ServerSocket self)
		throws IOException
	{
		// The listening address and port are checked before blocking, so a refused server gets a
		// BindException without waiting for a client.
		if (!impl.serverBindEvent(self.getInetAddress(), self.getLocalPort()))
		{
			throw makeBindException();
		}
		// Waits until acceptEvent approves a connection. Rejected sockets are closed, and the wait
		// starts again, so the caller only ever receives approved ones.
		while (true)
		{
			Socket soc = self.accept();
			if (impl.acceptEvent(soc.getInetAddress(), soc.getLocalPort()))
			{
				return soc;
			}
			else
			{
				// A failed close of a rejected socket is ignored, because that socket is being
				// dropped anyway.
				try
				{
					soc.close();
				}
				catch (IOException ex)
				{}
			}
		}
	}

	/*
	 * Client side
	 */
	@EnterHookFor(method = "java/net/Socket.bind(Ljava/net/SocketAddress;)V")
	public static Object bind(Object thisRef, Socket self, SocketAddress addr)
		throws IOException
	{
		if (impl.bindEvent(getAddress(addr), getPort(addr)))
			return null;
		else
			throw makeBindException();
	}

	@EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;)V")
	public static Object connect(Object proxy, Socket self, SocketAddress addr)
		throws IOException
	{
		// The bind check runs first, so a refused local endpoint gives a BindException even when
		// the target would be allowed. An unbound socket reports port 0.
		if (!impl.bindEvent(self.getLocalAddress(), getLocalPort(self)))
		{
			throw makeBindException();
		}
		if (!impl.connectEvent(getAddress(addr), getPort(addr)))
		{
			throw makeConnectException();
		}
		return null;
	}

	@EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;I)V")
	public static Object connect(Object proxy, Socket self, SocketAddress addr, int timeout)
		throws IOException
	{
		// Same two checks as the one-argument connect; the timeout is not used in either decision.
		if (!impl.bindEvent(self.getLocalAddress(), getLocalPort(self)))
		{
			throw makeBindException();
		}
		if (!impl.connectEvent(getAddress(addr), getPort(addr)))
		{
			throw makeConnectException();
		}
		return null;
	}

	@EnterHookFor(method = "java/net/DatagramSocket.<init>(I)V")
	public static Object init(Object proxy, DatagramSocket self, int port)
		throws IOException
	{
		// No local address is given, so bindEvent receives null along with the requested port.
		if (impl.bindEvent(null, port))
			return null;
		else
			throw makeBindException();
	}

	@EnterHookFor(method = "java/net/DatagramSocket.<init>(ILjava/net/InetAddress;)V")
	public static Object init(Object proxy, DatagramSocket self, int port, InetAddress addr)
		throws IOException
	{
		if (impl.bindEvent(addr, port))
			return null;
		else
			throw makeBindException();
	}

	@EnterHookFor(method = "java/net/DatagramSocket.<init>(Ljava/net/SocketAddress;)V")
	public static Object init(Object proxy, DatagramSocket self, SocketAddress addr)
		throws IOException
	{
		if (impl.bindEvent(getAddress(addr), getPort(addr)))
			return null;
		else
			throw makeBindException();
	}

	@EnterHookFor(method = "java/net/DatagramSocket.bind(Ljava/net/SocketAddress;)V")
	public static Object bind(Object proxy, DatagramSocket self, SocketAddress addr)
		throws IOException
	{
		if (impl.bindEvent(getAddress(addr), getPort(addr)))
			return null;
		else
			throw makeBindException();
	}

	@EnterHookFor(method = "java/net/DatagramSocket.connect(Ljava/net/InetAddress;I)V")
	public static Object connect(Object proxy, DatagramSocket self, InetAddress addr, int port)
		throws IOException
	{
		if (impl.connectEvent(addr, port))
			return null;
		else
			throw makeConnectException();
	}

	@EnterHookFor(method = "java/net/DatagramSocket.connect(Ljava/net/SocketAddress;)V")
	public static Object connect(Object proxy, DatagramSocket self, SocketAddress addr)
		throws IOException
	{
		if (impl.connectEvent(getAddress(addr), getPort(addr)))
			return null;
		else
			throw makeConnectException();
	}

	/**
	 * The first subclass constructed is stored here. The hooks use it without a null check, so one
	 * must exist before any hooked call runs.
	 */
	private static NetworkTrampoline impl;
}
