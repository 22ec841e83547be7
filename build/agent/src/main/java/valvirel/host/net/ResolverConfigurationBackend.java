/*
 * Wraps the JDK's sun.net.dns ResolverConfiguration, opened once in the constructor, and returns
 * its DNS search domains and name server addresses as new string arrays.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.util.List;

import sun.net.dns.ResolverConfiguration;

@Inaccessible
public class ResolverConfigurationBackend {
    private ResolverConfiguration provider = null;

    public ResolverConfigurationBackend() {
        provider = ResolverConfiguration.open();
    }

    public String[] searchlist() {
        List<String> list = provider.searchlist();
        return list.toArray(new String[0]);
    }

    public String[] nameservers() {
        List<String> list = provider.nameservers();
        return list.toArray(new String[0]);
    }
}
