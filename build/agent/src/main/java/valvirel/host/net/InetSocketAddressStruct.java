package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of an InetSocketAddress: host name, address and port.
 */
@Inaccessible
@KeepClass
public final class InetSocketAddressStruct
{
	private String host;
	private InetAddressStruct address;
	private int port;

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host=host;
	}

	public InetAddressStruct getAddress()
	{
		return address;
	}

	public void setAddress(InetAddressStruct address)
	{
		this.address=address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port=port;
	}
}
