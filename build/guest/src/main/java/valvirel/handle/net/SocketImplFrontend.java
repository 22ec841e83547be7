package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

import valvirel.core.config.VMLog;
import valvirel.host.net.SocketBackend;

/**
 * Client-side SocketImpl of guest sockets. create() attaches a host SocketBackend (accept() and the
 * NIO channel attach one of their own); connect, bind, streams and options go to that backend. The
 * local and remote address and port are cached and re-read from the backend when flagged.
 */
@Inaccessible
public class SocketImplFrontend extends SocketImpl
{
    @Inaccessible
    private SocketBackend attachedBackend;
    private boolean stream;
    private boolean closed;
    private boolean nioSocket;
    private boolean bound;
    private boolean refreshLocalInfo;
    private boolean refreshRemoteInfo;
    private InetAddress localAddress;
    private InetAddress remoteAddress;
    private int remotePort;
    private InputStream input;
    private OutputStream output;

    public SocketImplFrontend()
    {
    }

    /**
     * Only direct connections are supported; the proxy is not kept.
     */
    public SocketImplFrontend(final Object proxy)
    {
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void create(final boolean stream) throws IOException
    {
        this.stream = stream;
        if (attachedBackend == null)
        {
            attachedBackend = SocketBackend.attachToPrime(this);
            attachedBackend.create(stream);
        }
        closed = false;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void connect(final String remoteHost, final int remotePort) throws IOException
    {
        attachedBackend.connect(null, remoteHost, remotePort, 0);
        connected();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void connect(final InetAddress address, final int port) throws IOException
    {
        attachedBackend.connect(InetAddressHandle.toStruct(address), null, port, 0);
        connected();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void connect(final SocketAddress address, final int timeout) throws IOException
    {
        final InetSocketAddress remote = (InetSocketAddress) address;
        if (remote.isUnresolved())
            attachedBackend.connect(null, remote.getHostName(), remote.getPort(), timeout);
        else
            attachedBackend.connect(InetAddressHandle.toStruct(remote.getAddress()), null, remote.getPort(), timeout);
        connected();
    }

    private void connected()
    {
        bound = true;
        refreshLocalInfo = true;
        refreshRemoteInfo = true;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void bind(final InetAddress host, final int port) throws IOException
    {
        attachedBackend.bind(InetAddressHandle.toStruct(host), port);
        bound = true;
        refreshLocalInfo = true;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void listen(final int backlog) throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void accept(final SocketImpl s) throws IOException
    {
        VMLog.__assert(false, "should not be called");
    }

    /**
     * Host: proxy frame
     */
    @Override
    synchronized public InputStream getInputStream() throws IOException
    {
        if (closed)
            throw new SocketException("Socket closed");
        if (input == null)
        {
            attachedBackend.initInputStream();
            input = new InputStream()
            {
                @Override
                public int read() throws IOException
                {
                    final byte[] one = new byte[1];
                    final int n = read(one, 0, 1);
                    return n <= 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(final byte[] buffer, final int offset, final int count) throws IOException
                {
                    return attachedBackend.read(buffer, offset, count);
                }

                @Override
                public int available() throws IOException
                {
                    return attachedBackend.available();
                }

                @Override
                public void close() throws IOException
                {
                    SocketImplFrontend.this.close();
                }
            };
        }
        return input;
    }

    /**
     * Host: proxy frame
     */
    @Override
    synchronized public OutputStream getOutputStream() throws IOException
    {
        if (closed)
            throw new SocketException("Socket closed");
        if (output == null)
        {
            attachedBackend.initOutputStream();
            output = new OutputStream()
            {
                @Override
                public void write(final int b) throws IOException
                {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(final byte[] buffer, final int offset, final int count) throws IOException
                {
                    attachedBackend.write(buffer, offset, count);
                }

                @Override
                public void close() throws IOException
                {
                    SocketImplFrontend.this.close();
                }
            };
        }
        return output;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public int available() throws IOException
    {
        attachedBackend.initInputStream();
        return attachedBackend.available();
    }

    /**
     * Host: proxy frame
     */
    @Override
    synchronized public void close() throws IOException
    {
        closed = true;
        if (attachedBackend != null)
            attachedBackend.close();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void shutdownInput() throws IOException
    {
        attachedBackend.shutdownInput();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void shutdownOutput() throws IOException
    {
        attachedBackend.shutdownOutput();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public boolean supportsUrgentData()
    {
        return true;
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void sendUrgentData(final int data) throws IOException
    {
        attachedBackend.sendUrgentData(data);
    }

    /**
     * Host: proxy frame
     */
    @Override
    public void setOption(final int optID, final Object value) throws SocketException
    {
        if (closed || attachedBackend == null)
            throw new SocketException("Socket closed");
        attachedBackend.setOption(optID, value);
    }

    /**
     * Host: proxy frame
     */
    @Override
    public Object getOption(final int optID) throws SocketException
    {
        if (closed || attachedBackend == null)
            throw new SocketException("Socket closed");
        return attachedBackend.getOption(optID);
    }

    /**
     * Host: proxy frame
     */
    @Override
    public InetAddress getInetAddress()
    {
        return getRemoteAddress();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public int getPort()
    {
        return getRemotePort();
    }

    /**
     * Host: proxy frame
     */
    @Override
    public int getLocalPort()
    {
        refreshLocal();
        return localport;
    }

    private void refreshLocal()
    {
        if (refreshLocalInfo && attachedBackend != null)
        {
            refreshLocalInfo = false;
            localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
            localport = attachedBackend.getLocalPort();
        }
    }

    private void refreshRemote()
    {
        if (refreshRemoteInfo && attachedBackend != null)
        {
            refreshRemoteInfo = false;
            remoteAddress = InetAddressHandle.fromStruct(attachedBackend.getInetAddress());
            remotePort = attachedBackend.getPort();
            address = remoteAddress;
            port = remotePort;
        }
    }

    /**
     * Makes the guest's descriptor of this socket carry the host socket's real descriptor.
     */
    void setRealFD()
    {
        try
        {
            final FileDescriptor real = new FileDescriptor();
            PrivilegedAccessor.setFD(real, attachedBackend.getRealFD());
            fd = real;
        }
        catch (final Exception e)
        {
            VMLog.__assert(false, "cannot read the socket descriptor");
        }
    }

    public SocketBackend getAttachedBackend()
    {
        return attachedBackend;
    }

    public void setAttachedBackend(final SocketBackend attachedBackend)
    {
        this.attachedBackend = attachedBackend;
    }

    public void setClosed(final boolean closed)
    {
        this.closed = closed;
    }

    public void setRefreshLocalInfo(final boolean refreshLocalInfo)
    {
        this.refreshLocalInfo = refreshLocalInfo;
    }

    public void setRefreshRemoteInfo(final boolean refreshRemoteInfo)
    {
        this.refreshRemoteInfo = refreshRemoteInfo;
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

    public boolean isBound()
    {
        return bound;
    }

    public void setBound(final boolean bound)
    {
        this.bound = bound;
    }

    public InetAddress getLocalAddress()
    {
        refreshLocal();
        return localAddress;
    }

    public void setLocalAddress(final InetAddress localAddress)
    {
        this.localAddress = localAddress;
    }

    public void setLocalPort(final int localPort)
    {
        this.localport = localPort;
    }

    public InetAddress getRemoteAddress()
    {
        refreshRemote();
        return remoteAddress;
    }

    public void setRemoteAddress(final InetAddress remoteAddress)
    {
        this.remoteAddress = remoteAddress;
        this.address = remoteAddress;
    }

    public int getRemotePort()
    {
        refreshRemote();
        return remotePort;
    }

    public void setRemotePort(final int remotePort)
    {
        this.remotePort = remotePort;
        this.port = remotePort;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        private static void setFD(final FileDescriptor descriptor, final int value)
        {
            descriptor.fd = value;
        }
    }
}
