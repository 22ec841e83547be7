package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of an IBM GuestOSProcessorUsage: CPU time, time stamp, entitlement and clock speed.
 */
@Inaccessible
@KeepClass
public final class GuestOSProcessorUsageStruct
{
	private long cpuTime;
	private long timeStamp;
	private float cpuEntitlement;
	private long hostCpuClockSpeed;

	public long getCpuTime()
	{
		return cpuTime;
	}

	public void setCpuTime(long cpuTime)
	{
		this.cpuTime=cpuTime;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp=timeStamp;
	}

	public float getCpuEntitlement()
	{
		return cpuEntitlement;
	}

	public void setCpuEntitlement(float cpuEntitlement)
	{
		this.cpuEntitlement=cpuEntitlement;
	}

	public long getHostCpuClockSpeed()
	{
		return hostCpuClockSpeed;
	}

	public void setHostCpuClockSpeed(long hostCpuClockSpeed)
	{
		this.hostCpuClockSpeed=hostCpuClockSpeed;
	}
}
