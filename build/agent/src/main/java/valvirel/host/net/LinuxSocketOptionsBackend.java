/*
 * Wraps a jdk.net.LinuxSocketOptions instance, reached by descriptor strings through
 * ConstructorAccess and MethodAccess, to read and set TCP keep-alive parameters on a raw socket
 * descriptor. Each backend owns its own options object made in the constructor. Every method
 * forwards its int file descriptor, plus the value for setters, to the matching JDK method and
 * returns that method's result unchanged.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class LinuxSocketOptionsBackend 
{
	/**
	 * The JDK LinuxSocketOptions object all calls are made on; typed as Object because its class
	 * is only reached by name.
	 */
	private final Object options;

	private static final ConstructorAccess INIT = new ConstructorAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.<init>()V");
	private static final MethodAccess KEEP_ALIVE_OPTIONS_SUPPORTED = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.keepAliveOptionsSupported()Z");
	/**
	 * Setter descriptors (II)V take the file descriptor and the new value and return nothing.
	 */
	private static final MethodAccess SET_TCP_KEEP_ALIVE_PROBES = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.setTcpkeepAliveProbes(II)V");
	private static final MethodAccess SET_TCP_KEEP_ALIVE_TIME = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.setTcpKeepAliveTime(II)V");
	private static final MethodAccess SET_TCP_KEEP_ALIVE_INTVL = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.setTcpKeepAliveIntvl(II)V");

    private static final MethodAccess GET_TCP_KEEP_ALIVE_PROBES = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.getTcpkeepAliveProbes(I)I");
    private static final MethodAccess GET_TCP_KEEP_ALIVE_TIME = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.getTcpKeepAliveTime(I)I");
    private static final MethodAccess GET_TCP_KEEP_ALIVE_INTVL = new MethodAccess<>(BuiltInSelfTest.NET, "jdk/net/LinuxSocketOptions.getTcpKeepAliveIntvl(I)I");

	private LinuxSocketOptionsBackend()
	{
		this.options=INIT.newInstance();
	}
	
	/**
	 * The only way to build one, since the constructor is private; each call creates a new JDK
	 * options object.
	 */
	public static LinuxSocketOptionsBackend newInstance()
	{
		return new LinuxSocketOptionsBackend();
	}

	public boolean keepAliveOptionsSupported()
	{
        return KEEP_ALIVE_OPTIONS_SUPPORTED.invokeBoolean(options);
    }
	
	public void setTcpkeepAliveProbes(int fd, int value) throws SocketException
	{
        SET_TCP_KEEP_ALIVE_PROBES.invoke(options, fd, value);
    }
	
	public void setTcpKeepAliveTime(int fd, int value) throws SocketException
	{
        SET_TCP_KEEP_ALIVE_TIME.invoke(options, fd, value);
    }
	
	public void setTcpKeepAliveIntvl(int fd, int value) throws SocketException
	{
        SET_TCP_KEEP_ALIVE_INTVL.invoke(options, fd, value);
    }

	public int getTcpkeepAliveProbes(int fd) throws SocketException
	{
        return GET_TCP_KEEP_ALIVE_PROBES.invokeInt(options, fd);
    }

	public int getTcpKeepAliveTime(int fd) throws SocketException
	{
        return GET_TCP_KEEP_ALIVE_TIME.invokeInt(options, fd);
    }

	public int getTcpKeepAliveIntvl(int fd) throws SocketException
	{
        return GET_TCP_KEEP_ALIVE_INTVL.invokeInt(options, fd);
    }
}
