package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of an IBM JvmCpuMonitorInfo: CPU times by category and their time stamp.
 */
@Inaccessible
@KeepClass
public final class JvmCpuMonitorInfoStruct
{
	private long timestamp;
	private long applicationCpuTime;
	private long resourceMonitorCpuTime;
	private long systemJvmCpuTime;
	private long gcCpuTime;
	private long jitCpuTime;
	private long[] applicationUserCpuTime;

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp=timestamp;
	}

	public long getApplicationCpuTime()
	{
		return applicationCpuTime;
	}

	public void setApplicationCpuTime(long applicationCpuTime)
	{
		this.applicationCpuTime=applicationCpuTime;
	}

	public long getResourceMonitorCpuTime()
	{
		return resourceMonitorCpuTime;
	}

	public void setResourceMonitorCpuTime(long resourceMonitorCpuTime)
	{
		this.resourceMonitorCpuTime=resourceMonitorCpuTime;
	}

	public long getSystemJvmCpuTime()
	{
		return systemJvmCpuTime;
	}

	public void setSystemJvmCpuTime(long systemJvmCpuTime)
	{
		this.systemJvmCpuTime=systemJvmCpuTime;
	}

	public long getGcCpuTime()
	{
		return gcCpuTime;
	}

	public void setGcCpuTime(long gcCpuTime)
	{
		this.gcCpuTime=gcCpuTime;
	}

	public long getJitCpuTime()
	{
		return jitCpuTime;
	}

	public void setJitCpuTime(long jitCpuTime)
	{
		this.jitCpuTime=jitCpuTime;
	}

	public long[] getApplicationUserCpuTime()
	{
		return applicationUserCpuTime;
	}

	public void setApplicationUserCpuTime(long[] applicationUserCpuTime)
	{
		this.applicationUserCpuTime=applicationUserCpuTime;
	}
}
