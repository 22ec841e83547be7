/*
 * Collects every network interface the JDK enumerates, plus each one's sub-interfaces, into one
 * flat list in which each parent comes directly before its own sub-interfaces.
 */
package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@Inaccessible
public class HostNetworkUtils {
    public static List<NetworkInterface> getAllNetworkInterfaces() throws SocketException {
        List<NetworkInterface> ret = new ArrayList<>();
        Enumeration<NetworkInterface> nonVirtualInterfaces = NetworkInterface.getNetworkInterfaces();
        while (nonVirtualInterfaces.hasMoreElements()) {
            NetworkInterface nonVirtualInterface = nonVirtualInterfaces.nextElement();
            ret.add(nonVirtualInterface);

            // The sub-interfaces come from the parent's own getSubInterfaces and are appended
            // before the next parent is read, which keeps each group together.
            Enumeration<NetworkInterface> virtualInterfaces = nonVirtualInterface.getSubInterfaces();
            while (virtualInterfaces.hasMoreElements()) {
                ret.add(virtualInterfaces.nextElement());
            }
        }
        return ret;
    }
}
