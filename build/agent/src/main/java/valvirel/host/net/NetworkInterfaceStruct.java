package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of a NetworkInterface with its addresses, bindings, parent and sub-interfaces.
 */
@Inaccessible
@KeepClass
public final class NetworkInterfaceStruct
{
	private String name;
	private String displayName;
	private int index;
	private InetAddressStruct[] addrs;
	private InterfaceAddressStruct[] bindings;
	private NetworkInterfaceStruct[] childs;
	private NetworkInterfaceStruct parent;
	private boolean virtual;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name=name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName=displayName;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index=index;
	}

	public InetAddressStruct[] getAddrs()
	{
		return addrs;
	}

	public void setAddrs(InetAddressStruct[] addrs)
	{
		this.addrs=addrs;
	}

	public InterfaceAddressStruct[] getBindings()
	{
		return bindings;
	}

	public void setBindings(InterfaceAddressStruct[] bindings)
	{
		this.bindings=bindings;
	}

	public NetworkInterfaceStruct[] getChilds()
	{
		return childs;
	}

	public void setChilds(NetworkInterfaceStruct[] childs)
	{
		this.childs=childs;
	}

	public NetworkInterfaceStruct getParent()
	{
		return parent;
	}

	public void setParent(NetworkInterfaceStruct parent)
	{
		this.parent=parent;
	}

	public boolean isVirtual()
	{
		return virtual;
	}

	public void setVirtual(boolean virtual)
	{
		this.virtual=virtual;
	}
}
