package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

/**
 * A thread event cache uses a <code>ThreadLocal</code> to manage
 * <code>ThreadEvent</code> objects.
 * <p>
 * A <code>ThreadEvent</code> is used to allocate state which persists for the duration of
 * an event.
 * 
 */
@Inaccessible
public final class ThreadEventCache {
	/**
	 * Each cache has its own ThreadLocal, so separate caches keep independent events on the same
	 * thread.
	 */
	private final ThreadLocal<ThreadEvent> EVENT = new ThreadLocal<ThreadEvent>(); 
	
	/**
	 * Starts an event returning the started event.
	 * 
	 * @return the started event or <code>null</code> if an event is already current
	 */
	public ThreadEvent startEvent() {
		return startEvent(false);
	}
	
	/**
	 * Starts an event returning the started event.
	 * 
	 * @param returnCurrentEvent flag determines if the currently set event should be returned otherwise
	 * if the event has already been set this call will return null. 
	 * 
	 * @return the thread event which is returned
	 */
	public ThreadEvent startEvent(boolean returnCurrentEvent) {
		ThreadEvent currentEvent  = EVENT.get();
		if (currentEvent != null) {
			// A nested start never replaces the current event. By default it returns null, so only
			// the outermost starter ends the event.
			return returnCurrentEvent ? currentEvent : null;
		}
		
		ThreadEvent newEvent = new ThreadEvent(this);
		EVENT.set(newEvent);
		
		return newEvent;
	}

	void endEvent(ThreadEvent event) {		
		// Removes the calling thread's entry, whichever event is passed.
		EVENT.remove();		
	}
	
	/**
	 * Returns the current event (if any) for calling thread.
	 * 
	 * @return the current event or <code>null</code>
	 */
	public ThreadEvent getCurrentEvent() {
		return EVENT.get();
	}

}
