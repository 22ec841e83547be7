package valvirel.core.cache;

/**
 * A thread event stack keeps <code>ThreadStackEvent</code> events on the thread which started them,
 * most recent first. Each stack only sees its own events, though the events of all stacks on a
 * thread share one chain held by the thread's <code>ThreadState</code>.
 */
public final class ThreadEventStack {
	
	public ThreadEventStack() {
	}
	
	/**
	 * Starts a new event on the calling thread, nested inside any current event of this stack.
	 * The event must be ended with <code>ThreadStackEvent.endEvent</code>.
	 */
	public ThreadStackEvent startEvent() {
		return ThreadState.startEvent(this);
	}
	
	/**
	 * Starts a new event holding the given value.
	 */
	public ThreadStackEvent startEvent(Object value) {
		ThreadStackEvent event = ThreadState.startEvent(this);
		event.value = value;
		return event;
	}
	
	/**
	 * Returns the most recent event of this stack on the calling thread, or <code>null</code>.
	 */
	public ThreadStackEvent currentEvent() {
		return ThreadState.currentEvent(this);
	}
}
