package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of an IBM SharedClassCacheInfo: name, state flags, OS ids, level, address mode and sizes.
 */
@Inaccessible
@KeepClass
public final class SharedClassCacheInfoStruct
{
	private String cacheName;
	private boolean isCacheCompatible;
	private boolean isCachePersistent;
	private int OSshmid;
	private int OSsemid;
	private long lastDetach;
	private int cacheJVMLevel;
	private int cacheAddressMode;
	private boolean isCacheCorrupt;
	private long cacheSize;
	private long cacheFreeBytes;

	public String getCacheName()
	{
		return cacheName;
	}

	public void setCacheName(String cacheName)
	{
		this.cacheName=cacheName;
	}

	public boolean getIsCacheCompatible()
	{
		return isCacheCompatible;
	}

	public void setIsCacheCompatible(boolean isCacheCompatible)
	{
		this.isCacheCompatible=isCacheCompatible;
	}

	public boolean getIsCachePersistent()
	{
		return isCachePersistent;
	}

	public void setIsCachePersistent(boolean isCachePersistent)
	{
		this.isCachePersistent=isCachePersistent;
	}

	public int getOSshmid()
	{
		return OSshmid;
	}

	public void setOSshmid(int OSshmid)
	{
		this.OSshmid=OSshmid;
	}

	public int getOSsemid()
	{
		return OSsemid;
	}

	public void setOSsemid(int OSsemid)
	{
		this.OSsemid=OSsemid;
	}

	public long getLastDetach()
	{
		return lastDetach;
	}

	public void setLastDetach(long lastDetach)
	{
		this.lastDetach=lastDetach;
	}

	public int getCacheJVMLevel()
	{
		return cacheJVMLevel;
	}

	public void setCacheJVMLevel(int cacheJVMLevel)
	{
		this.cacheJVMLevel=cacheJVMLevel;
	}

	public int getCacheAddressMode()
	{
		return cacheAddressMode;
	}

	public void setCacheAddressMode(int cacheAddressMode)
	{
		this.cacheAddressMode=cacheAddressMode;
	}

	public boolean getIsCacheCorrupt()
	{
		return isCacheCorrupt;
	}

	public void setIsCacheCorrupt(boolean isCacheCorrupt)
	{
		this.isCacheCorrupt=isCacheCorrupt;
	}

	public long getCacheSize()
	{
		return cacheSize;
	}

	public void setCacheSize(long cacheSize)
	{
		this.cacheSize=cacheSize;
	}

	public long getCacheFreeBytes()
	{
		return cacheFreeBytes;
	}

	public void setCacheFreeBytes(long cacheFreeBytes)
	{
		this.cacheFreeBytes=cacheFreeBytes;
	}
}
