package valvirel.core.armr.socket;

/**
 * Constants of the socket rules.
 */
public final class SocketConstants
{
	/**
	 * The IPv4 wildcard address 0.0.0.0. Rules for it apply to every address that has no rule of
	 * its own, and bind calls without an address are checked against it. Must not be modified.
	 */
	public static final byte[] ANY_IP4 = new byte[] { 0, 0, 0, 0 };

	private SocketConstants()
	{
	}
}
