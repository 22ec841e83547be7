package valvirel.host.net;

import valvirel.core.env.KeepClass;

/**
 * The standard socket options by name, so that they cross between host and guest without the
 * option objects of either side.
 */
@KeepClass
public enum StandardSocketOptionsEnum
{
	IP_MULTICAST_IF,
	IP_MULTICAST_LOOP,
	IP_MULTICAST_TTL,
	IP_TOS,
	SO_BROADCAST,
	SO_KEEPALIVE,
	SO_LINGER,
	SO_RCVBUF,
	SO_REUSEADDR,
	SO_SNDBUF,
	TCP_NODELAY
}
