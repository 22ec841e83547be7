package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of an IBM GuestOSMemoryUsage: memory used, its limit and the time stamp.
 */
@Inaccessible
@KeepClass
public final class GuestOSMemoryUsageStruct
{
	private long memUsed;
	private long timestamp;
	private long maxMemLimit;

	public long getMemUsed()
	{
		return memUsed;
	}

	public void setMemUsed(long memUsed)
	{
		this.memUsed=memUsed;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp=timestamp;
	}

	public long getMaxMemLimit()
	{
		return maxMemLimit;
	}

	public void setMaxMemLimit(long maxMemLimit)
	{
		this.maxMemLimit=maxMemLimit;
	}
}
