/*
 * One entry of a thread's event stack. Entries from different ThreadEventStack instances share one
 * chain, and nextEvent walks that chain past entries of other stacks.
 */
package valvirel.core.cache;

public final class ThreadStackEvent {
	public Object value;
	ThreadStackEvent next;
	ThreadEventStack stack;
	Thread thread;
	
	ThreadStackEvent(ThreadStackEvent next, ThreadEventStack stack, Thread thread) {
		this.next = next;
		this.stack = stack;
		this.thread = thread;		
	}
	
	void clear() {
		next = null;
		stack = null;
		thread = null;
	}
	
	public void endEvent() {
		ThreadState.endEvent(this);
	}
	
	public ThreadStackEvent nextEvent() {
		ThreadStackEvent nextEvent = next;
		ThreadEventStack thisStack = stack;
		while (nextEvent != null) {
			if (nextEvent.stack == thisStack) return nextEvent;
			nextEvent = nextEvent.next;
		}
		return null;
	}
}
