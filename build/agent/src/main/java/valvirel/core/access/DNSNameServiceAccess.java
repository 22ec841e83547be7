/*
 * Calls DNSNameService.lookupAllHostAddr through a handle built with the platform loader from
 * ClassLoaderSupport, returning the address array as Object[].
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

// sun.net.spi.nameservice.dns.DNSNameService
public class DNSNameServiceAccess extends Access {
    private static DNSNameServiceAccess access;

    public static void install(DNSNameServiceAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static DNSNameServiceAccess get() {
        return access;
    }
    
    final MegamorphicMethod lookupAllHostAddr = new MegamorphicMethod(
        Access.getPlatformLoader(),
        "sun/net/spi/nameservice/dns/DNSNameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;");

    public Object[] lookupAllHostAddr(Object dnsNameService, String host) {
        // InetAddress[] is an Object[], so the cast holds for any array result.
        return (Object[])lookupAllHostAddr.invoke(dnsNameService, host);
    }
}
