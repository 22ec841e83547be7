/*
 * Turns socket events reported to the NetworkTrampoline base into allow-or-deny answers, each
 * delegated to a NetworkSecurityInterceptor built once per socket rule type. Connect and accept
 * checks pass the remote host name, the raw IP bytes and the port. Bind and server-bind checks
 * pass only the IP bytes and the local port. A null address maps to SocketConstants.ANY_IP4 and to
 * a null host name. Host names come from InetAddressAccessor, which reads the stored field rather
 * than calling an InetAddress method.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.armr.socket.SocketConstants;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.trampolines.NetworkTrampoline;

public final class NetworkTrampolineImpl extends NetworkTrampoline {

    /**
     * One interceptor per rule type, created at class initialization and shared by every instance;
     * the event methods below only choose which one applies.
     */
    private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR
            = NetworkSecurityInterceptor.forRuleType(
                SocketRuleType.SOCKET_SERVERBIND);
            
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR
            = NetworkSecurityInterceptor.forRuleType(
                SocketRuleType.SOCKET_ACCEPT);
            
    private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR
            = NetworkSecurityInterceptor.forRuleType(
                SocketRuleType.SOCKET_BIND);
            
    private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR 
            = NetworkSecurityInterceptor.forRuleType(
                SocketRuleType.SOCKET_CONNECT);

    @Override
    protected boolean connectEvent(InetAddress remoteAddr, int remotePort) {
        return connectOrAcceptSocketEvent(
                remoteAddr, remotePort, CONNECT_SECURITY_INTERCEPTOR);
    }

    @Override
    protected boolean acceptEvent(InetAddress remoteAddr, int remotePort) {
        return connectOrAcceptSocketEvent(
                remoteAddr, remotePort, ACCEPT_SECURITY_INTERCEPTOR);
    }

    @Override
    protected boolean bindEvent(InetAddress addr, int localPort) {
        return bindOrServerBindSocketEvent(
                addr, localPort, BIND_SECURITY_INTERCEPTOR);
    }

    @Override
    protected boolean serverBindEvent(InetAddress addr, int localPort) {
        return bindOrServerBindSocketEvent(
                addr, localPort, SERVER_BIND_SECURITY_INTERCEPTOR);
    }

    private static boolean connectOrAcceptSocketEvent(
            InetAddress addr, int port, NetworkSecurityInterceptor interceptor)
    {
        // The boolean from isAllowed is returned unchanged as the event result.
        return interceptor.isAllowed(
                extractHostName(addr), extractIpAddress(addr), port);
    }

    private static boolean bindOrServerBindSocketEvent(
            InetAddress addr, int port, NetworkSecurityInterceptor interceptor)
    {
        return interceptor.isAllowed(extractIpAddress(addr), port);
    }

    private static byte[] extractIpAddress(InetAddress addr) {
        // A null address becomes the ANY_IP4 constant instead of a null array, so the interceptor
        // always receives IP bytes.
        return addr == null ? SocketConstants.ANY_IP4 : addr.getAddress();
    }

    private static String extractHostName(InetAddress addr) {
        // The host name is null for a null address, and also when InetAddressAccessor fails to
        // read the field.
        return (addr == null) ? null : InetAddressAccessor.getHostName(addr);
    }
}
