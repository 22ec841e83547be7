/*
 * Checks each host lookup against the DNS lookup backend's policy, then passes allowed lookups to
 * the InetAddress or name-service accessors. Forward lookups and canonical-name lookups that are
 * not allowed throw UnknownHostException. A reverse lookup that is not allowed gets the literal
 * address string back instead.
 */
package valvirel.core.dns;

import java.net.UnknownHostException;

import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.trampolines.DNSLookupTrampoline;

public final class CommonDNSLookupTrampolineImpl extends DNSLookupTrampoline {
  /**
   * The backend is fetched once, when the class is initialized, and every lookup in this class
   * shares it.
   */
  private static final DNSLookupBackend DNS_LOOKUP_BACKEND = DNSLookupBackend.getBackend();

  private static void verifyDNSLookupIsAllowed(final String host) throws UnknownHostException {
    if (!DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
      // The message copies the usual resolver wording, so a blocked host looks to callers like a
      // host that does not resolve.
      throw new UnknownHostException(host + ": Name or service not known");
    }
  }

  @Override
  protected Object getByNameImpl(String host) throws UnknownHostException {
    verifyDNSLookupIsAllowed(host);
    return InetAddressAccess.get().getByName(host);
  }

  @Override
  protected Object[] getAllByNameImpl(String host) throws UnknownHostException {
    verifyDNSLookupIsAllowed(host);
    return InetAddressAccess.get().getAllByName(host);
  }

  @Override
  protected String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException {
    final String host = InetAddressAccess.get().getHostAddress(inetAddress);
    verifyDNSLookupIsAllowed(host);
    return InetAddressAccess.get().getCanonicalHostName(inetAddress);
  }

  @Override
  protected String getHostFromNameServiceImpl(Object inetAddress, boolean checkSecurityManagerConnect) {
    // A disallowed reverse lookup falls back to the literal address
    final String host = InetAddressAccess.get().getHostAddress(inetAddress);
    if (!DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
      return host;
    } else {
      return InetAddressAccess.get().getHostFromNameService(inetAddress, checkSecurityManagerConnect);
    }
  }

  @Override
  protected Object[] lookupAllHostAddrImpl(Object dnsNameService, String host) throws UnknownHostException {
    // This is the same check as verifyDNSLookupIsAllowed, written inline.
    if (!DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
      throw new UnknownHostException(host + ": Name or service not known");
    }
    return DNSNameServiceAccess.get().lookupAllHostAddr(dnsNameService, host);
  }
}
