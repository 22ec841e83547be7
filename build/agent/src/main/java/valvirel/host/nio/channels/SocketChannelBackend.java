/*
 * Wraps a host SocketChannel and exposes it to frontend code through struct and enum types instead
 * of host networking types. Connect and bind first pass the target address through network
 * security interceptors, and a refusal is raised as the exception an ordinary socket failure would
 * produce. Reads and writes are serialized by separate per-instance locks, so one reader and one
 * writer can run at the same time. Scatter and gather variants hold their lock for the whole loop.
 * Socket options and addresses are converted between host objects and struct forms by the option
 * and address backends.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.SocketBackend;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.util.SocketUtils;

/**
 * This is the java.nio.channels.SocketChannel delegate implementation.<br>
 */
@Inaccessible
public final class SocketChannelBackend
{

	/**
	 * Shared by every instance; bind checks go through the SOCKET_BIND rule type and connect
	 * checks through SOCKET_CONNECT.
	 */
	private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND);
	private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT);
	
	/**
	 * Reads the private int field named fdVal from the channel's runtime class by reflection.
	 * getDeclaredField looks only at that exact class and not at its superclasses. If the field is
	 * missing or cannot be read, an assertion is logged and -1 is returned.
	 */
	public int getRealFdVal() 
	{
		int fdVal = -1;

		SocketChannel socketChannel = this.channel;
		try
		{
			final Field fdValField = socketChannel.getClass().getDeclaredField("fdVal");
			fdValField.setAccessible(true);
			fdVal = fdValField.getInt(socketChannel);
		}
		catch (final NoSuchFieldException nsfx)
		{
			VMLog.__assert(false, "Field fdVal doesn't exist in " + socketChannel.getClass().getName());
		}
		catch (final IllegalAccessException iex)
		{
			VMLog.__assert(false, "Signature changed for field 'fdVal' in " + socketChannel.getClass().getName());
		}
		return fdVal;
	}
	
	
	/** socket util. **/
	private SocketUtils socketUtils = new SocketUtils();
	
	
	/** The wrapped host channel. */
	final SocketChannel channel;


	/**
	 * Stores the channel unchanged; the IOException in the signature is never thrown by this body.
	 */
	SocketChannelBackend(SocketChannel channel) throws IOException 
	{
		this.channel = channel;
	}

	/**
	 * Delegate of the corresponding frontend method. See {@link SocketChannel#socket()}
	 */
	public SocketBackend socket() 
	{
		// A new SocketBackend is created on every call, so callers should not expect the same
		// wrapper object each time.
		try
		{
			final Socket socket = channel.socket();
			return new SocketBackend(socket);
		}
		catch (final IOException iex)
		{
			VMLog.__assert(false, iex);
			// An IOException from the wrapper is rethrown unchecked; null is returned only if the
			// helper itself returns.
			ThrowableUtils.rethrowAsUncheckedException(iex);
			return null;
		}
	}
	
	public SocketChannel getChannel()
	{
		return this.channel;
	}
	
	public static SocketChannelBackend openSocketChannel() throws IOException 
	{
		// Opens the channel through the default system SelectorProvider, so the channel starts
		// unbound, unconnected and in blocking mode.
		final SocketChannel channel = SelectorProvider.provider().openSocketChannel();
		return new SocketChannelBackend(channel);	
	}

	public boolean isConnected() 
	{
		return channel.isConnected();
	}

	public boolean isConnectionPending() 
	{
		return channel.isConnectionPending();
	}

	/**
	 * Returns true when the connection completed at once; in non-blocking mode it may return
	 * false, and finishConnect must then be called to complete it.
	 */
	public boolean connect(final InetAddressStruct remoteAddress, final int port) throws IOException 
	{
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
												InetAddressBackend.fromStruct(remoteAddress), 
												port);
		
		// The check receives the struct's hostname, the resolved raw address bytes and the port. A
		// refusal throws ConnectException before the host channel attempts any connection, so a
		// denied connect looks the same as a refused one.
		if (!CONNECT_SECURITY_INTERCEPTOR.isAllowed(remoteAddress.getHostname(), inetSocketAddress.getAddress().getAddress(), port))
		{
			throw new ConnectException("Connection refused");
		}
			
		boolean isConnected = channel.connect(inetSocketAddress);	
		return isConnected;
	}

	public boolean finishConnect() throws IOException 
	{
		return channel.finishConnect();
	}

	public int read(ByteBufferBackend dstBufBackend) throws IOException
	{
		return read(dstBufBackend.getByteBuffer());
	}
	
	
	/**
	 * While the read runs, the current thread is flagged as receiving in socketUtils. The finally
	 * block clears the flag even if the read throws. The flag is set before the lock is taken, so
	 * it also covers time spent waiting for another reader.
	 */
	int read(ByteBuffer buf) throws IOException 
	{
		Thread ct = Thread.currentThread();
		try {
			socketUtils.setReceiving(ct, true);
			synchronized (READ_LOCK)
			{
				return channel.read(buf);
			}
		} finally {
			socketUtils.setReceiving(ct, false);
		}
	}
	
	/**
	 * The array must really be a ByteBuffer[] at runtime; an Object[] that only holds buffers
	 * fails the cast with ClassCastException.
	 */
	public long read(Object[] srcs, int offset, int length) throws IOException 
	{
        long readAll = 0;

        // Comparing against srcs.length - length avoids overflow in offset + length. For example,
        // with length 3, offset 2 and length 2, the test 2 > 1 throws.
        if ((offset < 0) || (length < 0) || (offset > srcs.length - length))
        {
            throw new IndexOutOfBoundsException();
        }

        ByteBuffer[] bufs = (ByteBuffer[])srcs;

        // Holding READ_LOCK across the loop keeps other readers from interleaving bytes between
        // the buffers. The inner read(b) takes the same monitor again, which is allowed because
        // Java monitors are reentrant.
        synchronized (this.READ_LOCK)
        {
        	// Throws ClosedChannelException when the channel is closed and the unchecked
        	// NotYetConnectedException when it is open but not connected.
        	ensureOpen();
	        
	        int l = offset + length;
	        for (int i = offset; i < l; i++) 
	        {
	            ByteBuffer b = bufs[i];
	            int remaining = b.remaining();
	            int read = read(b);
	            
	            if (read >= 0) 
	            {
	            	readAll += read;
	
	            	// A short read ends the loop, since the next buffer cannot be filled before
	            	// this one is. For example, with buffers of remaining 10 and 10, reads of 10
	            	// and then 4 return 14.
	            	if (read != remaining)
	            	{
	            		break;
	            	}
	            }
	            else if (readAll == 0)
	            {
	            	// End of stream before any byte is read returns -1. A -1 after some bytes were
	            	// read is skipped, the loop moves on, and the count read so far is returned.
	            	return read;
	            }
	        }
        }

        return readAll;
    }

	public int write(ByteBufferBackend srcBufBackend) throws IOException
	{
		return write(srcBufBackend.getByteBuffer());
	}
	
	int write(ByteBuffer buf) throws IOException 
	{
		// WRITE_LOCK is separate from READ_LOCK, so a write never waits for a read in progress.
		synchronized (WRITE_LOCK)
		{
		    int written  = channel.write(buf);
		    return written;
		}
	}

	/**
	 * Uses the same bounds and ByteBuffer[] cast rules as the scatter read. The total is summed in
	 * an int before being returned as a long.
	 */
	public long write(Object[] srcs, int offset, int length) throws IOException 
	{
        int sentAll = 0;

        if ((offset < 0) || (length < 0) || (offset > srcs.length - length))
        {
            throw new IndexOutOfBoundsException();
        }

        ByteBuffer[] bufs = (ByteBuffer[])srcs;

        synchronized (WRITE_LOCK)
        {
        	ensureOpen();
	        
	        int l = offset + length;
	        for (int i = offset; i < l; i++) 
	        {
	            ByteBuffer b = bufs[i];
	            int remaining = b.remaining();
	            int sent = write(b);
	            sentAll += sent;
	            // A partial write stops the loop so later buffers are not sent out of order. For
	            // example, with remaining 8 and 8, sends of 8 and then 3 return 11.
	            if (sent != remaining)
	            {
	            	break;
	            }
	        }
        }

        return sentAll;
    }
	
	private void ensureOpen() throws ClosedChannelException 
	{		
		if (!isOpen()) 
		{ 
			throw new ClosedChannelException(); 
		}
		
		if (!isConnected())
		{
			throw new NotYetConnectedException();
		}
	}


	/**
	 * Synchronizes on the instance itself, not on READ_LOCK or WRITE_LOCK, so closing does not
	 * wait for reads or writes in progress.
	 */
	public synchronized void close() throws IOException 
	{
		channel.close();
	}
	
	/**
	 * begin, end and configureBlocking are routed through the nested accessor class rather than
	 * called on the channel directly.
	 */
	public void begin() 
	{
		PrivilegedAccessor.begin(channel);    
	}
	
	public void end(boolean completed) throws AsynchronousCloseException 
	{
		PrivilegedAccessor.end(channel, completed);
	}	
	
	public void configureBlocking(boolean block) throws IOException {
		PrivilegedAccessor.configureBlocking(channel, block);
	}

	public boolean isOpen() 
	{
		return channel.isOpen();
	}

	public StandardSocketOptionsEnum[] supportedOptions()
	{
		final Set<SocketOption<?>> set = channel.supportedOptions();
		final ArrayList<StandardSocketOptionsEnum> optionEnumArray = new ArrayList<StandardSocketOptionsEnum>();
		for (final SocketOption<?> option : set)
		{
			// options could be standard spec options or other extended socket options;
			// only those StandardSocketOptionsBackend.toEnum() can map are kept
			try
			{
				optionEnumArray.add(StandardSocketOptionsBackend.toEnum(option));
			}
			catch (final UnsupportedOperationException x)
			{
				continue;
			}
		}
		return optionEnumArray.toArray(new StandardSocketOptionsEnum[0]);
	}

	public Object getOption(StandardSocketOptionsEnum optionEnum) throws IOException
	{
		final SocketOption<?> option = StandardSocketOptionsBackend.fromEnum(optionEnum);
		final Object hostValue = channel.getOption(option);
		return StandardSocketOptionsBackend.toValueStruct(option, hostValue);
	}

	public void setOption(StandardSocketOptionsEnum optionEnum, Object value) throws IOException
	{
		final SocketOption option = StandardSocketOptionsBackend.fromEnum(optionEnum);
		
		// Integer and Boolean values are passed to the channel as given. Address and interface
		// values arrive in struct form and are converted to host objects first. Any other option
		// type throws UnsupportedOperationException without changing the channel.
		if (option.type() == Integer.class|| option.type() == Boolean.class)
		{
			this.channel.setOption(option, value);
		}
		else if (option.type() == InetAddress.class)
		{
			final InetAddress hostValue = InetAddressBackend.fromStruct((InetAddressStruct)value);
			this.channel.setOption(option, hostValue);
		}
		else if (option.type() == NetworkInterface.class)
		{
			final NetworkInterface hostValue = NetworkInterfaceBackend.fromStruct((NetworkInterfaceStruct)value);
			this.channel.setOption(option, hostValue);
		}
		else
		{
			throw new UnsupportedOperationException("unsupported value type");
		}
	}
	
	public InetAddressStruct getLocalAddress() throws IOException
	{
		final InetSocketAddress isa = (InetSocketAddress) this.channel.getLocalAddress();
		final InetAddress ia = isa == null ? null : isa.getAddress();
		// The local address may be null when the channel is unbound, and that null is passed on to
		// getLocalHost as is.
		return InetAddressBackend.getLocalHost(ia);
	}
	
	public int getLocalPort()
	{
		try
		{
			final InetSocketAddress isa = (InetSocketAddress) this.channel.getLocalAddress();
			// Returns -1 when the channel is unbound (the local address is null) or when reading
			// the address throws.
			return isa == null ? -1 : isa.getPort();
		}
		catch (final IOException iox)
		{
			return -1;
		}
	}
	
	public InetAddressStruct getRemoteAddress() throws IOException
	{	
		final InetSocketAddress isa = (InetSocketAddress) this.channel.getRemoteAddress();
		final InetAddress ia = isa == null ? null : isa.getAddress();
		return InetAddressBackend.getLocalHost(ia);
	}
	
	public int getRemotePort()
	{
		try
		{
			final InetSocketAddress isa = (InetSocketAddress) this.channel.getRemoteAddress();
			// Returns -1 when the channel is not connected or when reading the remote address
			// throws.
			return isa == null ? -1 : isa.getPort();
		}
		catch (final IOException iox)
		{
			return -1;
		}
	}

	/**
	 * A null struct, or one that converts to no address, binds with a null address. That path asks
	 * the host channel to pick the address and port itself, and the bind interceptor is not
	 * consulted on it.
	 */
	public void bind(final InetAddressStruct localAddress, final int localPort) throws IOException
	{
		InetAddress localAddr = null;
		if (localAddress != null)
		{
			localAddr = InetAddressBackend.fromStruct(localAddress);
		}
		if (localAddr != null)
		{
			if (!BIND_SECURITY_INTERCEPTOR.isAllowed(localAddr.getAddress(), localPort))
			{
				// A denied bind is reported as BindException with the same message a port
				// collision would give.
				throw new BindException("Address already in use");
			}
			this.channel.bind(new InetSocketAddress(localAddr, localPort));
		}
		else
		{
			this.channel.bind(null);
		}
	}
	
	public void shutdownInput() throws IOException
	{
		this.channel.shutdownInput();
	}
	
	public void shutdownOutput() throws IOException
	{
		this.channel.shutdownOutput();
	}
	
	
	/**
	 * Restricted methods accessor
	 */		
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor 
	{
		private static void begin(SocketChannel channel) 
		{
			channel.begin();
		}
		
		private static void end(SocketChannel channel, boolean completed) throws AsynchronousCloseException 
		{
			channel.end(completed);
		}
		
		private static void configureBlocking(SocketChannel channel, boolean block) throws IOException
		{
			channel.configureBlocking(block);
		}
		
	}


	/**
	 * These are per-instance monitors that guard only the read and write paths; the channel's own
	 * state is not covered by them.
	 */
	private final Object WRITE_LOCK = new Object();
	private final Object  READ_LOCK = new Object();
}
