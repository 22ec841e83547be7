package valvirel.core.armr.socket;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps raw IP addresses (4 or 16 bytes) to values. Addresses are compared by their bytes.
 *
 * @param <V> type of the values
 */
final class IpAddressLookupTable<V>
{
	private final Map<ByteBuffer, V> table = new HashMap<>();

	/**
	 * @return the value stored for the address, or null if there is none
	 */
	V get(final byte[] address)
	{
		return table.get(ByteBuffer.wrap(address));
	}

	/**
	 * Stores the value for the address, replacing any previous one. The address is copied, so the
	 * caller may reuse its array.
	 */
	void put(final byte[] address, final V value)
	{
		table.put(ByteBuffer.wrap(address.clone()), value);
	}

	Collection<V> getValues()
	{
		return table.values();
	}
}
