package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;

/**
 * A thread event holds a counter and keyed state for the lifetime of the event
 * on the thread which started it through a <code>ThreadEventCache</code>.
 */
@Inaccessible
public final class ThreadEvent {
	/**
	 * Created on the first setState, so events that never store state allocate no map.
	 */
	private HashMap<Object, Object> mappedStates;
	private int counter;
	private ThreadEventCache cache;
	
	ThreadEvent(ThreadEventCache cache) {
		this.cache = cache;
	}
	
	/**
	 * Increments this events counter and returns the new value.
	 * 
	 * @return the new counter value
	 * 
	 * @throws IllegalStateException if the counter is <code>Integer.MAX_VALUE</code>   
	 */
	public int increment() {
		int value = counter;
		// The counter stays within 0..Integer.MAX_VALUE; it throws rather than wrapping.
		if (value == Integer.MAX_VALUE) throw new IllegalStateException();
		return counter = value + 1;
	}
	
	/**
	 * Decrements this events counter and returns the new value.
	 * 
	 * @return the new counter value
	 * 
	 * @throws IllegalStateException if the counter is 0
	 */
	public int decrement() {
		int value = counter;
		if (value == 0) throw new IllegalStateException();
		return counter = value - 1;
	}
	
	/**
	 * Returns the current value of this events counter.
	 * 
	 * @return the counter value
	 */
	public int counter() {
		return counter;
	}
	
	/**
	 * Removes the state for the given key.
	 * 
	 * @param key the state key
	 */
	public void clearState(Object key) {
		HashMap states = mappedStates;
		if (states != null) states.remove(key);
	}
	
	/**
	 * Sets the state for the given key, a key can be any <code>Object</code>.
	 * <p>
	 * Each event keeps the states value for a key until the event ends.   
	 * 
	 * @param key the state key
	 * @param value the state value
	 */
	public void setState(Object key, Object value) {
		HashMap states = mappedStates;
		if (states == null) mappedStates = states = new HashMap();
		states.put(key, value);
	}
	
	/**
	 * Returns the state for the given key.
	 * <p>
	 * Each event keeps the states value for a given key until the event ends.   
	 * 
	 * @param key the state key
	 * @return the previously set state for the given key or <code>null</code>
	 * if the state has not been set
	 */
	public Object getState(Object key) {
		HashMap states = mappedStates;
		return states != null ? states.get(key) : null;
	}
	
	/**
	 * Returns the number of states currently set.
	 */
	public int getSetStateCount() {
		HashMap states = mappedStates;
		return states != null ? states.size() : 0;
	}	
	
	/**
	 * Ends this event.
	 */
	public void endEvent() {
		ThreadEventCache parent = cache;
		if (parent != null) {
			// Clearing the cache before notifying it makes a second endEvent call a no-op.
			cache = null;
			// The cache removes the calling thread's current event, so end the event on the thread
			// that started it.
			parent.endEvent(this);
		}
	}
	
	/**
	 * Ends the given event, does nothing if the event is <code>null</code>.
	 */
	public static void endEvent(ThreadEvent currentEvent) {
		if (currentEvent != null) currentEvent.endEvent();
	}
}
