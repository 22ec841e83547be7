/*
 * Captures a one-time snapshot of the machine the agent runs on: network name, operating system,
 * processor architecture, JVM and Java runtime details, and the configured home and agent
 * locations. All values are read once in the constructor and only exposed through getters
 * afterwards, so a later change to system properties or configuration is not reflected in an
 * existing instance.
 */
package obnonex.controller.messages;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class NodeFingerprint {
    /**
     * Starts as an empty string rather than null, so callers get "" when the local host cannot be
     * resolved.
     */
    private String fqdn = "";
    private final String operatingSystemName;
    private final String operatingSystemVersion;
    private final String architecture;
    private final String javaVmSpecificationVersion;
    private final String javaVmVersion;
    private final String javaVmVendor;
    private final String hostJavaHome;
    private final String hostJavaVersion;
    private final String obnonexHome;
    private final String agentPath;

    public NodeFingerprint(Logger logger) {
        super();

        try {
            // The canonical name may need a reverse lookup; if that lookup cannot resolve a name,
            // the textual IP address is returned instead of failing.
            InetAddress localhost = InetAddress.getLocalHost();
            this.fqdn = localhost.getCanonicalHostName();
        } catch (UnknownHostException uhe) {
            // Only logged at debug level; construction carries on with fqdn left empty so the
            // other properties are still collected.
            logger.debug("Unable to aquire network properties of this instance: " + uhe.getMessage());
        }

        // Standard JVM system properties, read once here and never refreshed.
        this.operatingSystemName = System.getProperty("os.name");
        this.operatingSystemVersion = System.getProperty("os.version");
        this.architecture = System.getProperty("os.arch");
        this.javaVmSpecificationVersion = System.getProperty("java.vm.specification.version");
        this.javaVmVersion = System.getProperty("java.vm.version");
        this.javaVmVendor = System.getProperty("java.vm.vendor");
        this.hostJavaHome = System.getProperty("java.home");
        this.hostJavaVersion = System.getProperty("java.version");

        // May be null if the property is not configured.
        this.obnonexHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome");
        this.agentPath = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicAgent");
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getOperatingSystemName() {
        return operatingSystemName;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getJavaVmSpecificationVersion() {
        return javaVmSpecificationVersion;
    }

    public String getJavaVmVersion() {
        return javaVmVersion;
    }

    public String getJavaVmVendor() {
        return javaVmVendor;
    }

    public String getHostJavaHome() {
        return hostJavaHome;
    }

    public String getHostJavaVersion() {
        return hostJavaVersion;
    }

    public String getObnonexHome() {
        return obnonexHome;
    }

    public String getAgentPath() {
        return agentPath;
    }
}
