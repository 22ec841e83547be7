package valvirel.core.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for IP4 addresses, host names and host:port labels used by the socket, DNS and HTTP
 * rules.
 */
public final class NetworkUtils {
	private static final int IP4_LENGTH = 4;
	private static final int MAX_DOMAIN_NAME_LENGTH = 253;
	private static final int MAX_LABEL_LENGTH = 63;

	private NetworkUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * @return true if address is a dotted-decimal IP4 address such as "10.0.0.1"
	 */
	public static boolean isValidIPv4Address(String address) {
		return parseIP4Address(address) != null;
	}

	/**
	 * Parses a dotted-decimal IP4 address.
	 *
	 * @return the four address bytes, or null if address is not an IP4 address
	 */
	public static byte[] parseIP4Address(String address) {
		if (address == null) {
			return null;
		}
		byte[] result = new byte[IP4_LENGTH];
		int part = 0;
		int value = -1;
		int digits = 0;
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (c >= '0' && c <= '9') {
				if (++digits > 3) {
					return null;
				}
				value = (value < 0 ? 0 : value * 10) + (c - '0');
				if (value > 255) {
					return null;
				}
			} else if (c == '.') {
				if (value < 0 || part == IP4_LENGTH - 1) {
					return null;
				}
				result[part++] = (byte) value;
				value = -1;
				digits = 0;
			} else {
				return null;
			}
		}
		if (value < 0 || part != IP4_LENGTH - 1) {
			return null;
		}
		result[part] = (byte) value;
		return result;
	}

	/**
	 * A domain name is at most 253 characters of dot-separated labels; each label has 1 to 63
	 * letters, digits or hyphens and neither starts nor ends with a hyphen. One trailing dot is
	 * allowed. A name made of digits and dots only is not a domain name.
	 */
	public static boolean isValidDomainName(String name) {
		if (name == null) {
			return false;
		}
		String domain = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
		if (domain.length() == 0 || domain.length() > MAX_DOMAIN_NAME_LENGTH) {
			return false;
		}
		boolean hasLetter = false;
		int labelStart = 0;
		for (int i = 0; i <= domain.length(); i++) {
			char c = i < domain.length() ? domain.charAt(i) : '.';
			if (c == '.') {
				int labelLength = i - labelStart;
				if (labelLength == 0 || labelLength > MAX_LABEL_LENGTH
						|| domain.charAt(labelStart) == '-' || domain.charAt(i - 1) == '-') {
					return false;
				}
				labelStart = i + 1;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-') {
				hasLetter = true;
			} else if (c < '0' || c > '9') {
				return false;
			}
		}
		return hasLetter;
	}

	/**
	 * Two hosts share a root domain when their last two labels are the same, ignoring case: for
	 * example "www.example.com" and "shop.example.com". IP addresses share one only when equal.
	 */
	public static boolean isSameRootDomain(String host, String otherHost) {
		if (host == null || otherHost == null) {
			return false;
		}
		if (isValidIPv4Address(host) || isValidIPv4Address(otherHost)) {
			return host.equals(otherHost);
		}
		String root = getRootDomain(host);
		return root.length() > 0 && root.equals(getRootDomain(otherHost));
	}

	private static String getRootDomain(String host) {
		String name = host.toLowerCase();
		if (name.endsWith(".")) {
			name = name.substring(0, name.length() - 1);
		}
		int last = name.lastIndexOf('.');
		if (last < 0) {
			return name;
		}
		return name.substring(name.lastIndexOf('.', last - 1) + 1);
	}

	/**
	 * Resolves host (a name or an IP4 address) to its first IP4 address.
	 *
	 * @throws UnknownHostException if host has no IP4 address
	 */
	public static byte[] resolveIpAddressFromHost(String host) throws UnknownHostException {
		byte[] literal = parseIP4Address(host);
		if (literal != null) {
			return literal;
		}
		for (InetAddress address : InetAddress.getAllByName(host)) {
			if (address instanceof Inet4Address) {
				return address.getAddress();
			}
		}
		throw new UnknownHostException("No IP4 address for " + host);
	}

	/**
	 * Reverse-resolves an address to its host name.
	 *
	 * @return the host name, or null if the address has no name or cannot be resolved
	 */
	public static String resolveIpToHostname(byte[] address) {
		try {
			InetAddress inetAddress = InetAddress.getByAddress(address);
			String hostName = inetAddress.getCanonicalHostName();
			return hostName == null || hostName.equals(inetAddress.getHostAddress()) ? null : hostName;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * @return the dotted-decimal form of a four-byte address, for example "127.0.0.1"
	 */
	public static String ip4AddressToString(byte[] address) {
		StringBuilder sb = new StringBuilder(15);
		for (int i = 0; i < IP4_LENGTH; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(address[i] & 0xff);
		}
		return sb.toString();
	}

	/**
	 * @return the four address bytes as one int, the first byte in the highest bits
	 */
	public static int ip4ByteArrayToInt(byte[] address) {
		return ((address[0] & 0xff) << 24) | ((address[1] & 0xff) << 16)
				| ((address[2] & 0xff) << 8) | (address[3] & 0xff);
	}

	/**
	 * @return "host:port"
	 */
	public static String hostPortToString(String host, int port) {
		return host + ":" + port;
	}
}
