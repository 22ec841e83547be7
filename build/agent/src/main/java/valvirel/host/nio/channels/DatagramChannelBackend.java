/*
 * Exposes a host DatagramChannel to guest code, converting guest address, interface and option
 * structs to host objects and back on each call. Connect, send and bind pass their target through
 * network rule interceptors before touching the channel, and refusals are thrown as IOException or
 * BindException. Multicast joins are cached per channel, keyed by host membership key, so a
 * repeated join gives back the same backend object. The nested accessor reaches non-public JDK
 * members: the fields of InetSocketAddress, the channel's begin and end hooks, and the protocol
 * family of the JDK channel class.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.ByteBufferBackend;

import sun.nio.ch.DatagramChannelImpl;
import sun.nio.ch.Net;

@Inaccessible
public final class DatagramChannelBackend
{
	private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR= NetworkSecurityInterceptor.forRuleType( SocketRuleType.SOCKET_CONNECT );
	private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR= NetworkSecurityInterceptor.forRuleType( SocketRuleType.SOCKET_BIND );

	/**
	 * Filled only by the join methods and keyed by the host membership key.
	 */
	HashMap<MembershipKey,MembershipKeyBackend> membershipKeyMap= new HashMap<>();
	final DatagramChannel channel;

	private DatagramChannelBackend( DatagramChannel channel ) throws IOException
	{
		this.channel= channel;
	}

	/**
	 * Builds a new socket view over the same host channel on every call, so two calls give two
	 * distinct objects.
	 */
	public DatagramSocketBackend socket()
	{
		return new DatagramSocketBackend( this.channel );
	}

	public static DatagramChannelBackend openDatagramChannel() throws IOException
	{
		DatagramChannel channel= SelectorProvider.provider().openDatagramChannel();

		return new DatagramChannelBackend( channel );
	}

	/**
	 * The ordinal indexes StandardProtocolFamily.values() in declaration order, so 0 selects INET
	 * and 1 selects INET6. An index outside the array throws ArrayIndexOutOfBoundsException before
	 * any channel opens.
	 */
	public static DatagramChannelBackend openDatagramChannel( int ordinal ) throws IOException
	{
		DatagramChannel channel= SelectorProvider.provider().openDatagramChannel( StandardProtocolFamily.values()[ ordinal ] );

		return new DatagramChannelBackend( channel );
	}

	public boolean isConnected()
	{
		return this.channel.isConnected();
	}

	public void connect( InetSocketAddressStruct struct ) throws IOException
	{
		InetSocketAddress isa= null;

		if( struct != null )
			isa= new InetSocketAddress( InetAddressBackend.fromStruct( struct.getAddress() ), struct.getPort() );

		// The rule sees the guest host name, the raw address bytes (4 for IPv4, 16 for IPv6) and
		// the port. A null struct skips this check entirely.
		if( isa!=null && !CONNECT_SECURITY_INTERCEPTOR.isAllowed( struct.getHost(), isa.getAddress().getAddress(), isa.getPort() ) )
			throw new IOException( "Connection refused" );

		this.channel.connect( isa );
	}

	public void disconnect() throws IOException
	{
		this.channel.disconnect();
	}

	/**
	 * In non-blocking mode the host receive returns null when no datagram is waiting, and that
	 * null is passed straight back.
	 */
	public InetSocketAddressStruct receive( ByteBufferBackend dst ) throws IOException
	{
		ByteBuffer bb= dst.getByteBuffer();
		SocketAddress sa= this.channel.receive( bb );

		if( sa == null )
			return null;
		if( !(sa instanceof InetSocketAddress) )
			VMLog.__assert( false, "shouldn't happen" );

		InetSocketAddress isa= (InetSocketAddress)sa;
		InetSocketAddressStruct sas= new InetSocketAddressStruct();

		// Host name, address and port are read directly from the address's internal holder through
		// the accessor, not through the public getters.
		sas.setHost( PrivilegedAccessor.getHostname( isa ) );
		sas.setAddress( InetAddressBackend.toStruct( PrivilegedAccessor.getAddr( isa ) ) );
		sas.setPort( PrivilegedAccessor.getPort( isa ) );

		return sas;
	}

	public int read( ByteBufferBackend dst ) throws IOException
	{
		ByteBuffer bb= dst.getByteBuffer();

		return this.channel.read( bb );
	}

	public long read( Object[] dsts, int offset, int length ) throws IOException
	{
		return this.channel.read( (ByteBuffer[])dsts, offset, length );
	}

	/**
	 * Every send is checked against the connect rule for its own destination, so sending to
	 * several peers checks each one. A refusal throws before any bytes leave.
	 */
	public int send( ByteBufferBackend src, InetSocketAddressStruct struct ) throws IOException
	{
		ByteBuffer bb= src.getByteBuffer();
		InetSocketAddress isa= null;

		if( struct != null )
			isa= new InetSocketAddress( InetAddressBackend.fromStruct( struct.getAddress() ), struct.getPort() );

		if( isa!=null && !CONNECT_SECURITY_INTERCEPTOR.isAllowed( struct.getHost(), isa.getAddress().getAddress(), isa.getPort() ) )
			throw new IOException( "Connection refused" );

		return this.channel.send( bb, isa );
	}

	public int write( ByteBufferBackend src ) throws IOException
	{
		ByteBuffer bb= src.getByteBuffer();

		return this.channel.write( bb );
	}

	public long write( Object[] src, int offset, int length ) throws IOException
	{
		return this.channel.write( (ByteBuffer[])src, offset, length );
	}

	/**
	 * Call begin before a blocking operation and end after it. end throws
	 * AsynchronousCloseException when the channel was closed or the thread interrupted during the
	 * operation.
	 */
	public void begin()
	{
		PrivilegedAccessor.begin( this.channel );
	}

	public void end( boolean completed ) throws AsynchronousCloseException
	{
		PrivilegedAccessor.end( this.channel, completed );
	}

	public synchronized void close() throws IOException
	{
		this.channel.close();
	}

	public void configureBlocking( boolean block ) throws IOException
	{
		this.channel.configureBlocking( block );
	}

	public boolean isOpen()
	{
		return this.channel.isOpen();
	}

	/**
	 * Options that StandardSocketOptionsBackend cannot map throw UnsupportedOperationException and
	 * are dropped, so the result can be shorter than the host's set.
	 */
	public StandardSocketOptionsEnum[] supportedOptions()
	{
		Set<SocketOption<?>> options= this.channel.supportedOptions();
		ArrayList<StandardSocketOptionsEnum> optionEnumArray= new ArrayList<>();

		for( SocketOption<?> option: options )
		{
			try
			{
				optionEnumArray.add( StandardSocketOptionsBackend.toEnum( option ) );
			}
			catch( UnsupportedOperationException ignored ) {}
		}

		return optionEnumArray.toArray( new StandardSocketOptionsEnum[ 0 ] );
	}

	public Object getOption( StandardSocketOptionsEnum optionEnum ) throws IOException
	{
		SocketOption<?> option= StandardSocketOptionsBackend.fromEnum( optionEnum );
		Object hostValue= this.channel.getOption( option );

		return StandardSocketOptionsBackend.toValueStruct( option, hostValue );
	}

	/**
	 * The value is converted according to the option's type. Integer and Boolean values pass
	 * through unchanged, InetAddress and NetworkInterface values are rebuilt from their structs,
	 * and any other type throws. For example, IP_MULTICAST_IF has type NetworkInterface, so its
	 * value must be a NetworkInterfaceStruct.
	 */
	@SuppressWarnings("unchecked")
	public void setOption( StandardSocketOptionsEnum optionEnum, Object valueStruct ) throws IOException
	{
		SocketOption<?> option= StandardSocketOptionsBackend.fromEnum( optionEnum );

		if( option.type()==Integer.class || option.type()==Boolean.class )
			this.channel.setOption( (SocketOption<Object>)option, valueStruct );
		else if( option.type()==InetAddress.class )
			this.channel.setOption( (SocketOption<InetAddress>)option, InetAddressBackend.fromStruct( (InetAddressStruct)valueStruct ) );
		else if( option.type()==NetworkInterface.class )
			this.channel.setOption( (SocketOption<NetworkInterface>)option, NetworkInterfaceBackend.fromStruct( (NetworkInterfaceStruct)valueStruct ) );
		else
			throw new UnsupportedOperationException( "unsupported value type" );
	}

	public InetAddressStruct getLocalAddress() throws IOException
	{
		InetSocketAddress isa= (InetSocketAddress)this.channel.getLocalAddress();
		InetAddress ia= isa==null ? null : isa.getAddress();

		return InetAddressBackend.getLocalHost( ia );
	}

	/**
	 * Returns -1 both when the channel is unbound and when the host call throws, for example with
	 * ClosedChannelException on a closed channel, so callers cannot tell these cases apart.
	 */
	public int getLocalPort()
	{
		try
		{
			InetSocketAddress isa= (InetSocketAddress)channel.getLocalAddress();

			return isa == null ? -1 : isa.getPort();
		}
		catch( java.io.IOException ignored )
		{
			return -1;
		}
	}

	public InetAddressStruct getRemoteAddress() throws IOException
	{
		InetSocketAddress isa= (InetSocketAddress)this.channel.getRemoteAddress();
		InetAddress ia= isa==null ? null : isa.getAddress();

		return InetAddressBackend.getLocalHost( ia );
	}

	/**
	 * Same -1 convention as getLocalPort: -1 means not connected or a failed host call.
	 */
	public int getRemotePort()
	{
		try
		{
			InetSocketAddress isa= (InetSocketAddress)channel.getRemoteAddress();

			return isa == null ? -1 : isa.getPort();
		}
		catch( java.io.IOException ignored )
		{
			return -1;
		}
	}

	/**
	 * Only a non-null address is rule-checked. A null struct binds with bind(null), which lets the
	 * host choose both address and port, skips the check and ignores the given port. With an
	 * address, port 0 still lets the host pick the port.
	 */
	public void bind( InetAddressStruct local, int port ) throws IOException
	{
		InetAddress addr= null;

		if( local != null )
			addr= InetAddressBackend.fromStruct( local );
		if( addr != null )
		{
			if( !BIND_SECURITY_INTERCEPTOR.isAllowed( addr.getAddress(), port ) )
				throw new BindException( "Address already in use" );
			this.channel.bind( new InetSocketAddress( addr, port ) );
		}
		else
			this.channel.bind( null );
	}

	/**
	 * When this channel already holds the same membership, the host join returns the existing key.
	 * The map lookup then hands back the backend made at the first join.
	 */
	public MembershipKeyBackend join( InetAddressStruct group, NetworkInterfaceStruct interf ) throws IOException
	{
		InetAddress groupAddr= InetAddressBackend.fromStruct( group );
		NetworkInterface interfIface= NetworkInterfaceBackend.fromStruct( interf );
		MembershipKey key= this.channel.join( groupAddr, interfIface );

		if( membershipKeyMap.containsKey( key ) )
			return membershipKeyMap.get( key );

		MembershipKeyBackend k= new MembershipKeyBackend( key, this );
		membershipKeyMap.put( key, k );

		return k;
	}

	/**
	 * Source-specific variant: only datagrams from the given source are received, and keys are
	 * cached the same way.
	 */
	public MembershipKeyBackend join( InetAddressStruct group, NetworkInterfaceStruct interf, InetAddressStruct source ) throws IOException
	{
		InetAddress groupAddr= InetAddressBackend.fromStruct( group );
		NetworkInterface interfIface= NetworkInterfaceBackend.fromStruct( interf );
		InetAddress sourceAddr= InetAddressBackend.fromStruct( source );
		MembershipKey key= this.channel.join( groupAddr, interfIface, sourceAddr );

		if( membershipKeyMap.containsKey( key ) )
			return membershipKeyMap.get( key );

		MembershipKeyBackend k= new MembershipKeyBackend( key, this );
		membershipKeyMap.put( key, k );

		return k;
	}

	/**
	 * Checks a group address against this channel's family without joining anything. An IPv4 group
	 * on an INET6 channel is allowed only if the host reports that IPv6 sockets can join IPv4
	 * groups. An IPv6 group needs an INET6 channel, and any other result, including null, is
	 * rejected.
	 */
	public void checkGroup( InetAddressStruct group )
	{
		InetAddress addr= InetAddressBackend.fromStruct( group );
		ProtocolFamily family= PrivilegedAccessor.getProtocolFamily( this.channel );

		if( addr instanceof Inet4Address )
		{
			if( family == StandardProtocolFamily.INET6 && !PrivilegedAccessor.canIPv6SocketJoinIPv4Group() )
				throw  new IllegalArgumentException( "IPv6 socket cannot join IPv4 multicast group" );
		}
		else if( addr instanceof Inet6Address )
		{
			if( family != StandardProtocolFamily.INET6 )
				throw new IllegalArgumentException( "Only IPv6 sockets can join IPv6 multicast group" );
		}
		else
			throw new IllegalArgumentException( "Address type not supported" );
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{

		private static String getHostname( InetSocketAddress isa ) { return isa.holder.hostname; }
		private static InetAddress getAddr( InetSocketAddress isa ) { return isa.holder.addr; }
		private static int getPort( InetSocketAddress isa ) { return isa.holder.port; }
		private static void begin( DatagramChannel channel ) { channel.begin(); }
		private static void end( DatagramChannel channel, boolean completed ) throws AsynchronousCloseException { channel.end( completed ); }
		/**
		 * The cast assumes the channel is the JDK's DatagramChannelImpl; any other class throws
		 * ClassCastException.
		 */
		private static ProtocolFamily getProtocolFamily( DatagramChannel channel ) { return ((DatagramChannelImpl)channel).family; }
		private static boolean canIPv6SocketJoinIPv4Group() { return Net.canIPv6SocketJoinIPv4Group(); }
	}
}
