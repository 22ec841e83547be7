package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

/**
 * Maps fully qualified domain names to values. Names are matched exactly but, as in DNS, without
 * regard to case or to a single trailing root dot, so "Example.COM." finds "example.com".
 *
 * @param <V> type of the values
 */
@Inaccessible
public final class FqdnLookupTable<V> {
	private final HashMap<String, V> table = new HashMap<String, V>();
	
	private static String normalize(String fqdn) {
		if (fqdn == null) return null;
		int length = fqdn.length();
		if (length > 1 && fqdn.charAt(length - 1) == '.') {
			fqdn = fqdn.substring(0, length - 1);
		}
		return fqdn.toLowerCase(Locale.ROOT);
	}
	
	/**
	 * @return the value stored for the name, or <code>null</code> if there is none
	 */
	public V get(String fqdn) {
		return table.get(normalize(fqdn));
	}
	
	/**
	 * Stores the value for the name, replacing any previous one.
	 */
	public void put(String fqdn, V value) {
		table.put(normalize(fqdn), value);
	}
	
	public boolean isEmpty() {
		return table.isEmpty();
	}
	
	public void clear() {
		table.clear();
	}
	
	public Collection<V> getValues() {
		return table.values();
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof FqdnLookupTable)) return false;
		return table.equals(((FqdnLookupTable<?>) other).table);
	}
	
	@Override
	public int hashCode() {
		return table.hashCode();
	}
}
