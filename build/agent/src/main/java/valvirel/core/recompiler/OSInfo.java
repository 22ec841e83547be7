/*
 * Identifies the host operating system and answers which OS values count as compatible with each
 * other. It also provides cached lookups of the host name and the process id. Each static value is
 * computed on first use and kept in a plain static field that later calls return. getHostInfo
 * reads the operating-system MXBean name, getHostName tries several sources in turn, and
 * getProcessID parses the runtime MXBean name, falling back to a fixed value.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.JVMBugs;

@Inaccessible
public enum OSInfo {
	/**
	 * ANY accepts every value, and the others accept themselves and ANY. The relation is not
	 * symmetric: LINUX accepts AIX and OSX, and AIX and OSX accept LINUX, but
	 * AIX.isCompatible(OSX) is false.
	 */
	ANY{
		@Override
		public boolean isCompatible(OSInfo osInfo) {
			return true;
		}
	}
	,LINUX{
		@Override
		public boolean isCompatible(OSInfo osInfo) {
			return (this == osInfo || osInfo == ANY || osInfo == AIX || osInfo == OSX);
		}
	}
	,SOLARIS{
		@Override
		public boolean isCompatible(OSInfo osInfo) {
			return (this == osInfo || osInfo == ANY);
		}
	}
	,AIX{
		@Override
		public boolean isCompatible(OSInfo osInfo) {
			return (this == osInfo || osInfo == ANY || osInfo == LINUX);
		}
	}
	,WINDOWS{
		@Override
		public boolean isCompatible(OSInfo osInfo) {
			return (this == osInfo || osInfo == ANY);
		}
	}
	,OSX{
		@Override
		public boolean isCompatible(OSInfo osInfo) {
			return (this == osInfo || osInfo == ANY || osInfo == LINUX);
		}
	};
	
	/**
	 * OS info defining our running OS
	 */
	private static OSInfo hostInfo;
	
	/**
	 * Host name, will be set by the first call.
	 */
	private static String hostName;
	
	/**
	 * PID Will be set first time it is used.
	 */
	private static String processID;

	/**
	 * Fallback process id: the time in milliseconds at which the enum class was initialised, as a
	 * decimal string.
	 */
	private static final String FAKE_PID = Long.toString(System.currentTimeMillis());
	
	/**
	 * Resolves the string by exact constant name through Enum.valueOf, so "linux" throws
	 * IllegalArgumentException instead of matching LINUX.
	 */
	boolean isCompatible(String osInfo){
		return this.isCompatible(Enum.valueOf(OSInfo.class, osInfo));
	}
	
	abstract public boolean isCompatible(OSInfo osInfo); 

	public static boolean isUnknownHostName() {
		return "<UNKNOWN-HOST>".equals(getHostName());
	}
	public static boolean isWindows() {
		return getHostInfo() == WINDOWS;
	}

	/**
	 * Matches substrings of the lower-cased OS name in order, so "Linux" maps to LINUX and "SunOS"
	 * to SOLARIS. OSX needs the exact name "mac os x". An unrecognised name throws and leaves
	 * hostInfo null, so the next call tries again.
	 */
	@SuppressWarnings("null")
	public static OSInfo getHostInfo(){
		if (hostInfo == null){
			String osName;
			try {
				osName = ManagementFactory.getOperatingSystemMXBean().getName();
			}
			catch (Throwable problem) {
				VMLog.info(LogCategory.NATIVE,"Exception thrown by ManagementFactory.getOperatingSystemMXBean(), applying workaround for OS name");
				osName = JVMBugs.getOsName();
			}
			osName = osName != null ? osName.toLowerCase():"<unknown>";
			if (osName.contains("linux")) hostInfo = LINUX;
			else if (osName.contains("solaris") || osName.contains("sunos")) hostInfo = SOLARIS;
			else if (osName.contains("aix")) hostInfo = AIX;
			else if (osName.contains("windows") || osName.contains("winnt")) hostInfo = WINDOWS;
			else if ("mac os x".equals(osName)) hostInfo = OSX;
			else throw new UnsupportedOperationException("Unknown OS '"+osName+'\'');
		}

		return hostInfo;
	}
	
	/**
	 * Tries sources in order: the local address used to reach the configured
	 * oceanic.log.DomainNameHost, then InetAddress.getLocalHost, then the first non-loopback
	 * interface address with a name, then an OS environment variable. Whichever succeeds first is
	 * cached.
	 */
	public static String getHostName() {
    	if (hostName == null) {
    		String domainNameHost = Flag.getValue("oceanic.log.DomainNameHost");
    		if (domainNameHost != null) {
				// Connecting a UDP socket sends no packet; it only makes the OS choose the local
				// address that would reach that host, whose name is then looked up.
				try (DatagramSocket soc = new DatagramSocket()) {
					soc.connect(new InetSocketAddress(domainNameHost, 0));
					return hostName = soc.getLocalAddress().getHostName();
				} catch (Throwable t) {
					VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from domainNameHost=" + domainNameHost);
					VMLog.info(LogCategory.LOGGING, t);
				}
			}
    		try {
    			return hostName = InetAddress.getLocalHost().getHostName();
    		}
    		catch(UnknownHostException uhe) {
    			// fall through to the network interfaces
    		}
    		try {	    			
	    			for(Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ){
	    				NetworkInterface nic = interfaces.nextElement();
	    				
	    				for(Enumeration<InetAddress> addresses = nic.getInetAddresses(); addresses.hasMoreElements(); ){
	    					InetAddress address = addresses.nextElement();
	    					if (address.isLoopbackAddress()) continue;
	    					
	    					String host = address.getHostName();
	    					if(host == null) continue;
	    					
	    					hostName = host;
	    					return host;
	    				}
	    			}
    		}
    		catch(Exception e){
    			VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from a network interface");
    			VMLog.info(LogCategory.LOGGING, e);
    		}
    		if (hostName == null) {
    			VMLog.warn(LogCategory.LOGGING, "Hostname could not be determined from DNS and local configuration - falling back to"
    					+"environment variables");
    			//use environment variable as last resort
    			if(getHostInfo() == LINUX || getHostInfo() == AIX || getHostInfo() == SOLARIS) {
    				// getenv can return null, which leaves hostName unset so the next call repeats
    				// the whole search.
    				return hostName = System.getenv("HOSTNAME");
    			} else if (getHostInfo() == WINDOWS) {
    				return hostName = System.getenv("COMPUTERNAME");
    			} else {
    				// Reached on OSX. The sentinel "<UNKNOWN-HOST>" is cached, and
    				// isUnknownHostName tests for it.
    				VMLog.warn(LogCategory.LOGGING, "could not find hostname from environment variables"
    						+", assigning unknown host");
    				return hostName = "<UNKNOWN-HOST>";
    			}
    		}
    	}    	
    	return hostName;
    }
	
	/**
	 * Caches the process id on the first call. Any failure, including a runtime name without a
	 * numeric prefix, caches FAKE_PID instead.
	 */
	public static String getProcessID () {
		if (processID == null) {
			try {
				processID = Integer.toString(getPidFromManagementBean());
			} catch (Exception e) {
				VMLog.info(LogCategory.LOGGING, "Could not determine Process ID, returning a random number...");
				VMLog.info(LogCategory.LOGGING, e);
				processID = FAKE_PID;
			}
		}
		return processID;
	}
	
	private static int getPidFromManagementBean() throws Exception {
	  final String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
	  // Relies on the runtime MXBean name having the form pid@host, so "12345@box" yields 12345. A
	  // non-numeric prefix throws NumberFormatException.
	  return Integer.parseInt(runtimeName.split("@")[0]);
	}


}
