/*
 * Static hooks that stand in for JDK host-name lookups, one for each annotated method descriptor.
 * Each forwards to the first registered subclass instance. Receivers and InetAddress values are
 * typed as Object. A hook for an instance method takes the receiver as its first argument; a hook
 * for a static method mirrors that method's parameters.
 */
package valvirel.core.trampolines;

import java.net.UnknownHostException;

import valvirel.core.recompiler.InvokeHookFor;

public abstract class DNSLookupTrampoline extends BootstrapTrampoline {

    /**
     * The first constructed instance is kept. Until one exists, every hook fails with
     * NullPointerException.
     */
    private static DNSLookupTrampoline impl;

    protected DNSLookupTrampoline() {
        if (DNSLookupTrampoline.impl == null) {
            DNSLookupTrampoline.impl = this;
        }
    }

    protected abstract Object getByNameImpl(String host) throws UnknownHostException;
    protected abstract Object[] getAllByNameImpl(String host) throws UnknownHostException;
    protected abstract String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException;
    protected abstract String getHostFromNameServiceImpl(Object inetAddress, boolean checkSecurityManagerConnect);
    protected abstract Object[] lookupAllHostAddrImpl(Object dnsNameService, String hostname) throws UnknownHostException;

    @InvokeHookFor(method = "java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;")
    public static Object getByName(String host) throws UnknownHostException {
        return DNSLookupTrampoline.impl.getByNameImpl(host);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static Object[] getAllByName(String host) throws UnknownHostException {
        return DNSLookupTrampoline.impl.getAllByNameImpl(host);
    }

    /**
     * Stands for the no-argument instance method, so the InetAddress receiver arrives as the
     * single parameter.
     */
    @InvokeHookFor(method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;")
    public static String getCanonicalHostName(Object inetAddress) throws UnknownHostException {
        return DNSLookupTrampoline.impl.getCanonicalHostNameImpl(inetAddress);
    }

    /**
     * Mirrors a static JDK method, so both parameters match the descriptor exactly.
     */
    @InvokeHookFor(method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;")
    public static String getHostFromNameService(Object inetAddress, boolean checkSecurityManagerConnect) {
        return DNSLookupTrampoline.impl.getHostFromNameServiceImpl(inetAddress, checkSecurityManagerConnect);
    }

    /**
     * The DNSNameService receiver comes first, followed by the original hostname argument.
     */
    @InvokeHookFor(method = "sun/net/spi/nameservice/dns/DNSNameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static Object[] lookupAllHostAddr(Object dnsNameService, String hostname) throws UnknownHostException {
        return DNSLookupTrampoline.impl.lookupAllHostAddrImpl(dnsNameService, hostname);
    }
}
