package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry goes away once its key has
 * been garbage collected. Keys' own equals and hashCode are never called, and null keys are not
 * supported. Not thread safe.
 */
@Inaccessible
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
	
	/**
	 * Each key registers with this queue, so the entries of collected keys can be purged.
	 */
	private final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
	
	private final HashMap<IdentityKey, V> table = new HashMap<IdentityKey, V>();
	
	/**
	 * Weak key with the identity hash of its referent, kept so that the entry can still be found
	 * and removed after the referent is cleared.
	 */
	private static final class IdentityKey extends WeakReference<Object> {
		private final int hash;
		
		IdentityKey(Object key, ReferenceQueue<Object> queue) {
			super(key, queue);
			hash = System.identityHashCode(key);
		}
		
		@Override
		public int hashCode() {
			return hash;
		}
		
		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof IdentityKey)) return false;
			Object referent = get();
			// a cleared key only equals itself
			return referent != null && referent == ((IdentityKey) other).get();
		}
	}
	
	public WeakIdentityHashMap() {
	}
	
	private void purgeFreedKeys() {
		for (Object ref; (ref = referenceQueue.poll()) != null;) {
			table.remove(ref);
		}
	}
	
	/**
	 * A lookup key that is never enqueued.
	 */
	private static IdentityKey lookupKey(Object key) {
		return new IdentityKey(key, null);
	}
	
	@Override
	public V get(Object key) {
		purgeFreedKeys();
		return table.get(lookupKey(key));
	}
	
	@Override
	public V put(K key, V value) {
		// a null key could never be found again
		if (key == null) throw new NullPointerException();
		purgeFreedKeys();
		IdentityKey lookup = lookupKey(key);
		// keep the registered key of an existing entry, replacing only its value
		if (table.containsKey(lookup)) return table.put(lookup, value);
		return table.put(new IdentityKey(key, referenceQueue), value);
	}
	
	@Override
	public V remove(Object key) {
		purgeFreedKeys();
		return table.remove(lookupKey(key));
	}
	
	/**
	 * A snapshot of the entries whose keys are still reachable; changes to it do not reach the map.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		purgeFreedKeys();
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (Map.Entry<IdentityKey, V> entry : table.entrySet()) {
			@SuppressWarnings("unchecked")
			K key = (K) entry.getKey().get();
			if (key != null) entries.add(new AbstractMap.SimpleEntry<K, V>(key, entry.getValue()));
		}
		return entries;
	}
}
