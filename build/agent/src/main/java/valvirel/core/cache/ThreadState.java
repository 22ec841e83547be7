/*
 * Keeps each thread's stack of ThreadStackEvent entries and decides where that stack lives.
 * Threads the environment recognises keep their state through the environment. Other threads, once
 * booting is over, get entries in a shared concurrent map, which are removed when their stack
 * empties. Events must be ended in reverse order of starting. Ending anything other than the top
 * is reported through the built-in self test, and only after boot.
 */
package valvirel.core.cache;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;

public final class ThreadState {
	private static final boolean IS_JNI_MODE = Flag.getBoolean("oceanic.jnimode");

	private static final int HOST_THREAD_TYPE = 1;
	private static final int UNKNOWN_THREAD_TYPE = 2;
	private static final int BOOTING_THREAD_TYPE = 3;
	
	private static final Environment ENV_IMPL = Environment.getEnvironment();
	
	/**
	 * Set by the first event start on a non-host thread after the environment reports booted.
	 */
	private static boolean booted = false;
	
	private static ConcurrentHashMap<Thread, ThreadState> unknownThreads;

	/**
	 * Top of this thread's event stack, linked through ThreadStackEvent.next, most recent first.
	 */
	ThreadStackEvent head;
	
	private final int type;
	
	private ThreadState(int type) {
		this.type = type;
	}
	
	static ThreadStackEvent startEvent(ThreadEventStack stack) {
		Thread currentThread = Thread.currentThread();
		ThreadState state = currentState(true, currentThread);
		// The new event becomes the head and links to the previous head.
		return state.head = new ThreadStackEvent(state.head, stack, currentThread);
	}
	
	static ThreadStackEvent currentEvent(ThreadEventStack stack) {
		ThreadState state = currentState(false, Thread.currentThread());
		if (state != null) {
			// The search starts from the top, so the most recent event of this stack wins.
			for (ThreadStackEvent event = state.head; event != null; event = event.next) {
				if (event.stack == stack) return event;
			}
		}
		return null;
	}
	
	static void endEvent(ThreadStackEvent event) {
		ThreadState state = currentState(false, event.thread);
		// The lookup uses the thread stored in the event rather than the calling thread.
		if (state != null && state.head == event) {
			// Popping the last entry of a non-host thread drops its map entry, so finished threads
			// are not held.
			if ((state.head = event.next) == null && state.type == UNKNOWN_THREAD_TYPE) {
				clearStateForUnknownThread(event.thread);
			}
			
			event.clear();
			return;
		}
		
		invalidEndState(state, event);
	}
	
	private static void invalidEndState(ThreadState state, ThreadStackEvent event) {
		// Mismatched ends before boot are ignored; in JNI mode, failure is reported only if that
		// self test is enabled.
		if (booted) {
			String message = "Invalid thread event end, event '" + event + "' is not current event '" + (state != null ? state.head : null) + "'";
			
			if (IS_JNI_MODE) {
				BuiltInSelfTest.THREAD_STATE.failIfEnabled(message);
				
			} else {
				BuiltInSelfTest.THREAD_STATE.fail(message);
			}
		}
	}
	
	private static ThreadState currentState(boolean create, Thread thread) {
		if (ENV_IMPL.isValvirelThread(thread)) {
			return getStateForHostThread(create, thread);
			
		} else if (booted) {
			return getStateForUnknownThread(create, thread);
			
		} else if (create) {
			// Before boot, lookups without create return null, so currentEvent finds nothing and
			// endEvent falls into the silent invalid path.
			return getStateForBooting(thread);
		}
		
		return null;
	}
	
	private static ThreadState getStateForHostThread(boolean create, Thread valvirelThread) {
		ThreadState state = ENV_IMPL.getThreadState(valvirelThread);
			
		if (state == null && create) {
			state = new ThreadState(HOST_THREAD_TYPE);
			ENV_IMPL.setThreadState(valvirelThread, state);
		}
		
		return state;		
	}
	
	private static ThreadState getStateForUnknownThread(boolean create, Thread unknownThread) {
		ConcurrentHashMap<Thread, ThreadState> threads = unknownThreads;
		if (threads == null) {
			if (!create) return null;
			else threads = initUnknownThreads();
		}

		ThreadState state = threads.get(unknownThread);
		if (state == null && create) {
			state = new ThreadState(UNKNOWN_THREAD_TYPE);
			threads.put(unknownThread, state);
		}
		
		return state;
	}
	
	private static void clearStateForUnknownThread(Thread unknownThread) {
		unknownThreads.remove(unknownThread);
	}
	
	/**
	 * Synchronized, with a second null check, so concurrent first callers share one map.
	 */
	private static synchronized ConcurrentHashMap<Thread, ThreadState> initUnknownThreads() {
		// test again if the map was created by another thread whilst blocking on entry
		if (unknownThreads == null) {
			unknownThreads = new ConcurrentHashMap<Thread, ThreadState>();
		}
		
		return unknownThreads;
	}
	
	private static ThreadState getStateForBooting(Thread bootingThread) {
		// While the environment boots, each call returns a new state that is never stored, so its
		// events cannot be found later. The first call after boot sets booted and switches to the
		// map.
		if (!ENV_IMPL.isBooted()) return new ThreadState(BOOTING_THREAD_TYPE);
			
		booted = true;
		return getStateForUnknownThread(true, bootingThread);
	}
}
