/*
 * Serves as the SocketImpl behind server sockets, keeping the bind address, port and options
 * locally until listen obtains or binds a host ServerSocketBackend. After that, options, accept
 * and close go straight to that backend. Calls run create, then bind (which only records the
 * address and port), then listen, then accept, which fills in a SocketImplFrontend from the
 * backend's accepted connection. Class-wide state (default option values, the exposeSocketFD flag
 * and the shared TCPtoSSLBackend) is set up in __post_init_class. Client-side operations such as
 * connect, streams and shutdown only raise a VMLog assertion.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.SSLServerSocket;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.host.jaf.tcptossl.TCPtoSSLBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;

@Inaccessible
public class ServerSocketImplFrontend extends SocketImpl
{
    /**
     * Integer arithmetic: 65536 / 3 is 21845, times 2 gives 43690, which getOption reports for
     * SO_RCVBUF when nothing else set it.
     */
    private static final int DEFAULT_SOCKET_RECEIVE_BUFFER_SIZE = 65536 / 3 * 2;
    /**
     * Shared by every instance; getServerSocketBackend uses it for each prime that is not an
     * SSLServerSocket.
     */
    private static TCPtoSSLBackend tcpToSSLBackend;
    /**
     * Last fallback for getOption when there is no backend and no per-instance value; built once
     * in __post_init_class.
     */
    private static Hashtable<Integer, Object> defaultOptions;
    /**
     * When true, accept calls setRealFD on every accepted SocketImplFrontend.
     */
    static boolean exposeSocketFD;
    @Inaccessible
    private ServerSocketBackend attachedBackend;
    private boolean stream;
    private InetAddress localAddress; // cachedLocalAddress
    /**
     * -1 until bind or listen stores a port.
     */
    private int localPort = -1;
    /**
     * Set only by close and cleared only by listen; while set, setOption and getOption throw
     * SocketException.
     */
    private boolean closed;
    /**
     * Volatile so the double-checked creation in setOption publishes the table; listen sets it
     * back to null after copying its entries into the backend.
     */
    private volatile Hashtable<Integer, Object> options;
    private boolean nioSocket;
    /**
     * Fixed in the constructor and used by getServerSocketBackend to choose the backend path.
     */
    private boolean isPrimeSSLServerSocket;

    @KeepClassMember
    static private void __post_init_class()
    {
        // The null check keeps an existing table if this runs again; Hashtable matches keys by
        // equals, so the boxed SO_RCVBUF key is found by an int lookup.
        if (defaultOptions == null)
        {
            defaultOptions = new Hashtable<Integer, Object>();
            defaultOptions.put(SocketOptions.SO_TIMEOUT, new Integer(0));
            defaultOptions.put(SocketOptions.SO_REUSEADDR, Boolean.FALSE);
            defaultOptions.put(new Integer(SocketOptions.SO_RCVBUF), DEFAULT_SOCKET_RECEIVE_BUFFER_SIZE);
        }
        // Boolean.getBoolean is true only when the property text equals "true", ignoring case.
        exposeSocketFD = Boolean.getBoolean("oceanic.exposeSocketFD");
        // A backend installed earlier through setTCPToSSLBackend is kept.
        if (tcpToSSLBackend == null)
            setTCPToSSLBackend(new TCPtoSSLBackend());
    }

    /**
     * sets TCPtoSSL backend
     */
    static void setTCPToSSLBackend(final TCPtoSSLBackend backend)
    {
        tcpToSSLBackend = backend;
    }

    InetAddress getCachedLocalAddress()
    {
        if (getLocalAddress() == null)
        {
            try
            {
                setLocalAddress(InetAddress.getByAddress("0.0.0.0", new byte[4]));
            }
            catch (UnknownHostException shouldntHappen)
            {
                // getByAddress throws only for an illegal address length, and four bytes is a
                // legal length.
                VMLog.__assert(false, "shouldn't happen");
            }
        }
        return getLocalAddress();
    }

    public ServerSocketImplFrontend(final ServerSocket prime)
    {
        // Only the prime's type is kept; the ServerSocket itself is not stored.
        isPrimeSSLServerSocket = prime instanceof SSLServerSocket;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void setOption(final int optID, final Object value) throws SocketException
    {
        if (!closed)
        {
            // Once a backend exists, the value goes straight to it and skips the local table.
            if (attachedBackend != null)
            {
                attachedBackend.setOption(optID, value);
                return;
            }
            // Double-checked so that two threads racing here create only one table.
            if (options == null)
                synchronized (this)
                {
                    if (options == null)
                        options = new Hashtable<Integer, Object>();
                }
            options.put(optID, value);
        }
        else
            throw new SocketException("Socket closed");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public Object getOption(final int optID) throws SocketException
    {
        if (!closed)
        {
            
            // SO_BINDADDR is answered from the local field even when a backend exists, so it never
            // reaches the backend or the tables.
            if (optID == SocketOptions.SO_BINDADDR)
                return getCachedLocalAddress();
            if (attachedBackend != null)
                return attachedBackend.getOption(optID);
            // Lookup order is backend, then per-instance table, then defaults; an option found in
            // none of them returns null.
            if (options != null)
            {
                final Object value = options.get(optID);
                if (value != null)
                    return value;
            }
            return defaultOptions.get(optID);
        }
        else
            throw new SocketException("Socket closed");

    }

    /**
     * Host: proxy frame
     */
    @Override
    public void create(final boolean stream) throws IOException
    {
        // Datagram mode hits an assertion, but the flag is still stored.
        if (!stream)
            VMLog.__assert(false, "not implemented yet");
        this.stream = stream;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void connect(final String remoteHost, final int remotePort) throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void connect(final InetAddress address, final int port) throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void connect(final SocketAddress address, final int timeout) throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void bind(final InetAddress addr, final int port) throws IOException
    {
        // Only records the address and port; nothing reaches the host until listen, which later
        // replaces both with what the backend reports.
        setLocalAddress(addr);
        setLocalPort(port);
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void listen(final int backlog) throws IOException
    {
        // Non-NIO sockets on Java 7+, or with no backend yet, get a fresh backend; on Java 6 or
        // older an existing backend is bound in place. The NIO branch binds a backend that must
        // already have been attached through setAttachedBackend.
        if (!nioSocket)
        {
            if (BootInfo.getJRE().isJava7Plus() || attachedBackend == null)
                attachedBackend = getServerSocketBackend(InetAddressHandle.toStruct(getLocalAddress()), backlog);
            else if (BootInfo.getJRE().isJava6Minus())
            {
                VMLog.__assert(!attachedBackend.isBound(), "Bind was invoked on a bounded serverSocket");
                attachedBackend.bind(InetAddressHandle.toStruct(getLocalAddress()), getLocalPort(), backlog);
                if (isPrimeSSLServerSocket)
                    BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
            }
        }
        else
            attachedBackend.bind(InetAddressHandle.toStruct(getLocalAddress()), localPort, backlog);

        // Options set before listen are copied into the backend, and the table is then dropped so
        // later setOption calls reach only the backend.
        if (options != null)
        {
            final Iterator<Integer> keys = options.keySet().iterator();
            while (keys.hasNext())
            {
                Integer key = keys.next();
                final Object value = options.get(key);
                attachedBackend.setOption(key, value);
            }
            options = null;
        }
        closed = false;
        // Read back from the backend, so a wildcard address or port 0 bind reports the address and
        // port actually taken.
        setLocalAddress(InetAddressHandle.fromStruct(attachedBackend.getInetAddress()));
        setLocalPort(attachedBackend.getLocalPort());

    }

    /**
     * wraps plain text socket protocol with SSL when the prime is not an SSL server socket
     */
    ServerSocketBackend getServerSocketBackend(final InetAddressStruct inetAddressStruct, final int backlog) throws IOException
    {
        // Non-SSL primes go through the shared tcpToSSLBackend, while SSL primes get a plain
        // factory backend; both use the localPort field, not a parameter.
        if (!isPrimeSSLServerSocket)
            return tcpToSSLBackend.getServerSocketBackend(inetAddressStruct, localPort, backlog);

        return createServerSocketBackend(inetAddressStruct, localPort, backlog);
    }

    ServerSocketBackend createServerSocketBackend(final InetAddressStruct localAddrStruct, final int localPort, final int backlog) throws IOException
    {
        return ServerSocketBackendFactory.createServerSocketBackend(localAddrStruct, localPort, backlog, false);
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void accept(final SocketImpl s) throws IOException
    {
        // Requires listen to have run so that attachedBackend is set. The accepted backend is
        // attached to the frontend, the frontend is marked open, and both of its refresh flags are
        // set.
        if (s instanceof SocketImplFrontend)
        {
            final SocketImplFrontend frontend = (SocketImplFrontend) s;
            frontend.setAttachedBackend(attachedBackend.accept(frontend));
            frontend.setClosed(false);
            if (exposeSocketFD)
                frontend.setRealFD();
            frontend.setRefreshLocalInfo(true);
            frontend.setRefreshRemoteInfo(true);
        }
        else
            VMLog.__assert(false, "should not happen");
    }

    /**
     * Host: proxy frame
     */
    @Override
    synchronized public OutputStream getOutputStream() throws IOException
    {
        VMLog.__assert(false, "should not be called");
        return null;
    }

    /**
     * Host: proxy frame
     */
    @Override
    synchronized public InputStream getInputStream() throws IOException
    {
        VMLog.__assert(false, "should not be called");
        return null;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public int available() throws IOException
    {
        VMLog.__assert(false, "should not be called");
        return 0;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void sendUrgentData(final int data) throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame with local heap "reference" synchronization
     */
    @Override
    synchronized public void close() throws IOException
    {
        // closed is set before the backend close, so later option calls throw even if that close
        // fails.
        closed = true;
        if (attachedBackend != null)
            attachedBackend.close();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void shutdownOutput() throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void shutdownInput() throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public InetAddress getInetAddress()
    {
        // Before listen this returns the stored address, which may still be null.
        if (attachedBackend != null)
            return InetAddressHandle.fromStruct(attachedBackend.getInetAddress());
        return localAddress;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public int getPort()
    {
        // Returns 0 in every state; this class keeps no remote port.
        return 0;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public int getLocalPort()
    {
        // Returns -1 until bind or listen stores a port.
        return localPort;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public boolean supportsUrgentData()
    {
        VMLog.__assert(false, "should not be called");
        return false;
    }

    public ServerSocketBackend getAttachedBackend()
    {
        return attachedBackend;
    }

    /**
     * The NIO path of listen binds whatever backend was attached here.
     */
    public void setAttachedBackend(final ServerSocketBackend attachedBackend)
    {
        this.attachedBackend = attachedBackend;
    }

    public boolean isStream()
    {
        return stream;
    }

    public void setStream(final boolean stream)
    {
        this.stream = stream;
    }

    public boolean isNioSocket()
    {
        return nioSocket;
    }

    public void setNioSocket(final boolean nioSocket)
    {
        this.nioSocket = nioSocket;
    }

    public InetAddress getLocalAddress()
    {
        return localAddress;
    }

    public void setLocalAddress(final InetAddress localAddress)
    {
        this.localAddress = localAddress;
    }

    public void setLocalPort(final int localPort)
    {
        this.localPort = localPort;
    }

}
