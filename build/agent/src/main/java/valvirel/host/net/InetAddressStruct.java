package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of an InetAddress that crosses between host and guest: type (1 for IPv4, 2 for IPv6),
 * host name, raw address and IPv6 scope. The host and guest objects it was made from or into are kept
 * so a repeated conversion returns the same object.
 */
@Inaccessible
@KeepClass
public final class InetAddressStruct
{
	private byte type;
	private String hostname;
	private byte[] longAddress;
	private int scopeId;
	private boolean scopeIdSet;
	private InetAddress host;
	private Object guest;

	public byte getType()
	{
		return type;
	}

	public void setType(byte type)
	{
		this.type=type;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname=hostname;
	}

	public byte[] getLongAddress()
	{
		return longAddress;
	}

	public void setLongAddress(byte[] longAddress)
	{
		this.longAddress=longAddress;
	}

	public int getScopeId()
	{
		return scopeId;
	}

	public void setScopeId(int scopeId)
	{
		this.scopeId=scopeId;
	}

	public boolean isScopeIdSet()
	{
		return scopeIdSet;
	}

	public void setScopeIdSet(boolean scopeIdSet)
	{
		this.scopeIdSet=scopeIdSet;
	}

	public InetAddress getHost()
	{
		return host;
	}

	public void setHost(InetAddress host)
	{
		this.host=host;
	}

	public Object getGuest()
	{
		return guest;
	}

	public void setGuest(Object guest)
	{
		this.guest=guest;
	}
}
