package valvirel.core.utils;

/**
 * Matches the host of a URL or header value (such as an Origin or Referer header) against a
 * domain.
 */
public final class DomainNameUtils {

	private DomainNameUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * The host of url is in domain when it equals domain or is one of its subdomains, ignoring
	 * case. url may be a full URL ("https://a.example.com:8443/x") or just a host with an
	 * optional port. When domain names a port, the port of url must be the same.
	 */
	public static boolean isUrlInDomain(String url, String domain) {
		if (url == null || domain == null) {
			return false;
		}
		String authority = getAuthority(url.trim());
		String domainAuthority = getAuthority(domain.trim());
		String host = getHost(authority).toLowerCase();
		String domainHost = getHost(domainAuthority).toLowerCase();
		if (host.length() == 0 || domainHost.length() == 0) {
			return false;
		}
		String domainPort = getPort(domainAuthority);
		if (domainPort != null && !domainPort.equals(getPort(authority))) {
			return false;
		}
		return host.equals(domainHost) || host.endsWith("." + domainHost);
	}

	/**
	 * Drops the scheme, the user info and everything from the path on.
	 */
	private static String getAuthority(String url) {
		String authority = url;
		int schemeEnd = authority.indexOf("://");
		if (schemeEnd >= 0) {
			authority = authority.substring(schemeEnd + 3);
		}
		for (int i = 0; i < authority.length(); i++) {
			char c = authority.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				authority = authority.substring(0, i);
				break;
			}
		}
		int userInfoEnd = authority.lastIndexOf('@');
		return userInfoEnd >= 0 ? authority.substring(userInfoEnd + 1) : authority;
	}

	private static String getHost(String authority) {
		int portStart = authority.lastIndexOf(':');
		return portStart >= 0 ? authority.substring(0, portStart) : authority;
	}

	private static String getPort(String authority) {
		int portStart = authority.lastIndexOf(':');
		return portStart >= 0 ? authority.substring(portStart + 1) : null;
	}
}
