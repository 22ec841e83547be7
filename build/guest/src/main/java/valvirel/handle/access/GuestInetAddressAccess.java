/*
 * Resolves hosts and describes addresses through java.net.InetAddress for callers that hold
 * addresses as Object. Lookup failures reach the caller as UnknownHostException.
 */
package valvirel.handle.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.access.InetAddressAccess;

@SuppressWarnings("unchecked")
public final class GuestInetAddressAccess extends InetAddressAccess {

    @Override
    public Object getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    @Override
    public Object[] getAllByName(String host) throws UnknownHostException {
        // Returns an InetAddress array holding every address the name resolves to.
        return InetAddress.getAllByName(host);
    }

    @Override
    public String getHostAddress(Object inetAddress) {
        return ((InetAddress) inetAddress).getHostAddress();
    }

    @Override
    public String getCanonicalHostName(Object inetAddress) throws UnknownHostException {
        // The JDK method declares no checked exception. When the name cannot be found, it returns
        // the textual IP address instead.
        return ((InetAddress) inetAddress).getCanonicalHostName();
    }

}
