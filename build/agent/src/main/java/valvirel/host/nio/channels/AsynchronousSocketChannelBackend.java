/*
 * Wraps a host AsynchronousSocketChannel for guest code. Guest address structs, buffer backends
 * and completion-handler accessors are converted through AsynchronousChannelUtils, and each call
 * is forwarded to the one wrapped channel. Connect and bind first pass their target through a
 * network rule check. A refused connect is reported through the returned future or the guest
 * handler instead of being thrown, while a refused bind throws. Instances come from
 * openSocketChannel, which ties the host channel to a guest channel group.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class AsynchronousSocketChannelBackend
{
	private static final boolean IS_DEBUG= DebugOptions.isDebug();
	/**
	 * Both interceptors are created once at class initialization and shared by every instance, one
	 * per rule type.
	 */
	private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR= NetworkSecurityInterceptor.forRuleType( SocketRuleType.SOCKET_BIND );
	private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR= NetworkSecurityInterceptor.forRuleType( SocketRuleType.SOCKET_CONNECT );

	/**
	 * Opens the host channel with the default provider inside the host group held by the given
	 * backend, so this channel's completion handlers run on that group's threads.
	 */
	public static AsynchronousSocketChannelBackend openSocketChannel( AsynchronousChannelGroupBackend group ) throws IOException
	{
		AsynchronousSocketChannel hostChannel= AsynchronousChannelProvider.provider().openAsynchronousSocketChannel( group.getChannelGroup() );

		return new AsynchronousSocketChannelBackend( hostChannel );
	}

	AsynchronousSocketChannelBackend( AsynchronousSocketChannel channel )
	{
		this.hostChannel= channel;
	}

	public boolean isOpen()
	{
		return this.hostChannel.isOpen();
	}

	/**
	 * On success the early return skips the rethrow. Any failure from the host close, including an
	 * unchecked throwable, is rethrown as an IOException, so callers only ever see the declared
	 * type.
	 */
	public void close() throws IOException
	{
		Throwable incoming;

		try
		{
			this.hostChannel.close();
			return;
		}
		catch( Throwable t )
		{
			incoming= t;
		}

		if( !(incoming instanceof IOException) )
			incoming= new IOException( incoming );
		throw (IOException)incoming;
	}

	/**
	 * A refusal does not throw. It comes back as a RuleViolationFuture carrying the message,
	 * wrapped the same way as a real connect's future, and no host connect is started.
	 */
	public AsynchronousChannelUtils.HostFuture connect( InetSocketAddressStruct addr )
	{
		InetSocketAddress address= AsynchronousChannelUtils.fromStruct( addr );

		if( !AsynchronousChannelUtils.checkNetworkRule( CONNECT_SECURITY_INTERCEPTOR, addr.getHost(), address ) )
		{
			return AsynchronousChannelUtils.getHostFuture( new AsynchronousChannelUtils.RuleViolationFuture( "Connection refused due to security violation" ) );
		}

		Future<Void> future= this.hostChannel.connect( address );

		return AsynchronousChannelUtils.getHostFuture( future );
	}

	/**
	 * The handler is built before the rule check so that a refusal and a real outcome reach the
	 * same handler. On refusal, failed runs on the caller's thread with the attachment.
	 */
	public void connect( InetSocketAddressStruct addr, Object attachment, CompletionHandlerGuestAccessor accessor )
	{
		InetSocketAddress address= AsynchronousChannelUtils.fromStruct( addr );
		AsynchronousChannelUtils.GuestCompletionHandler handler= AsynchronousChannelUtils.getGuestCompletionHandler( accessor );

		if( !AsynchronousChannelUtils.checkNetworkRule( CONNECT_SECURITY_INTERCEPTOR, addr.getHost(), address ) )
		{
			handler.failed( new IOException( "Connection refused due to security violation" ), attachment );
			return;
		}

		this.hostChannel.connect( address, attachment, handler );
	}

	public AsynchronousChannelUtils.HostFuture read( ByteBufferBackend dst )
	{
		return AsynchronousChannelUtils.getHostFuture( this.hostChannel.read( dst.getByteBuffer() ) );
	}

	/**
	 * The timeout is handed to the host as milliseconds, so 5000 allows five seconds before the
	 * host read fails with a timeout.
	 */
	public void read( ByteBufferBackend dst, long timeout, Object attachment, CompletionHandlerGuestAccessor accessor )
	{
		this.hostChannel.read
			(
				dst.getByteBuffer()
				, timeout
				, TimeUnit.MILLISECONDS
				, attachment
				, AsynchronousChannelUtils.getGuestCompletionHandler( accessor )
			);
	}

	/**
	 * Offset and length pick a slice of the converted buffers for the host scattering read. For
	 * example, offset 1 and length 2 over four buffers use only the second and third.
	 */
	public void read( ByteBufferBackend[] dsts, int offset, int length, long timeout, Object attachment, CompletionHandlerGuestAccessor accessor )
	{
		this.hostChannel.read
			(
				AsynchronousChannelUtils.getByteBuffers( dsts )
				, offset
				, length
				, timeout
				, TimeUnit.MILLISECONDS
				, attachment
				, AsynchronousChannelUtils.getGuestCompletionHandler( accessor )
			);
	}

	public AsynchronousChannelUtils.HostFuture write( ByteBufferBackend src )
	{
		return AsynchronousChannelUtils.getHostFuture( this.hostChannel.write( src.getByteBuffer() ) );
	}

	public void write( ByteBufferBackend src, long timeout, Object attachment, CompletionHandlerGuestAccessor accessor )
	{
		this.hostChannel.write
			(
				src.getByteBuffer()
				, timeout
				, TimeUnit.MILLISECONDS
				, attachment
				, AsynchronousChannelUtils.getGuestCompletionHandler( accessor )
			);
	}

	public void write( ByteBufferBackend[] srcs, int offset, int length, long timeout, Object attachment, CompletionHandlerGuestAccessor accessor )
	{
		this.hostChannel.write
			(
				AsynchronousChannelUtils.getByteBuffers( srcs )
				, offset
				, length
				, timeout
				, TimeUnit.MILLISECONDS
				, attachment
				, AsynchronousChannelUtils.getGuestCompletionHandler( accessor )
			);
	}

	/**
	 * The rule check gets no host name, only the address. A refusal is reported as a BindException
	 * with an address-in-use message, and the struct is converted a second time for the real bind.
	 */
	public void bind( InetSocketAddressStruct local ) throws IOException
	{
		if( !AsynchronousChannelUtils.checkNetworkRule( BIND_SECURITY_INTERCEPTOR, null, AsynchronousChannelUtils.fromStruct( local ) ) )
			throw new BindException( "Address already in use" );

		this.hostChannel.bind( AsynchronousChannelUtils.fromStruct( local ) );
	}

	public InetSocketAddressStruct getLocalAddress() throws IOException
	{
		return AsynchronousChannelUtils.toStruct( this.hostChannel.getLocalAddress() );
	}

	public void setOption( String stdName, Object value ) throws IOException
	{
		this.hostChannel.setOption( AsynchronousChannelUtils.getSocketOption( stdName ), value );
	}

	public Object getOption( String stdName ) throws IOException
	{
		Object value= this.hostChannel.getOption( AsynchronousChannelUtils.getSocketOption( stdName ) );

		if( value instanceof NetworkInterface )
		{
			if( IS_DEBUG )
				VMLog.__assert( false, "not implemented yet" );

			value= null;
		}

		return value;
	}

	public String[] supportedOptions()
	{
		return AsynchronousChannelUtils.getSocketOptions( this.hostChannel.supportedOptions() );
	}

	public InetSocketAddressStruct getRemoteAddress() throws IOException
	{
		return AsynchronousChannelUtils.toStruct( this.hostChannel.getRemoteAddress() );
	}

	public void shutdownInput() throws IOException
	{
		this.hostChannel.shutdownInput();
	}

	public void shutdownOutput() throws IOException
	{
		this.hostChannel.shutdownOutput();
	}

	@Override
	public String toString()
	{
		return this.hostChannel.toString();
	}

	/**
	 * Unlike getRemoteAddress, this casts to InetSocketAddress before conversion, so a non-inet
	 * remote address throws ClassCastException. A null result from an unconnected channel passes
	 * the cast.
	 */
	public InetSocketAddressStruct getRemoteAddressField() throws IOException
	{
		return AsynchronousChannelUtils.toStruct( (InetSocketAddress)this.hostChannel.getRemoteAddress() );
	}

	/**
	 * The wrapped host channel, set once in the constructor and the target of every delegated
	 * call.
	 */
	private final AsynchronousSocketChannel hostChannel;
}
