/*
 * Tracks how many holders share one object and destroys it once, running an optional hook when the
 * last hold is given back. Holders take a hold with acquire or increment and give it back with
 * release or decrement. Destroy marks the counter so that later holds are refused. Destruction
 * then completes at once if no holds remain, or otherwise on the decrement that brings the count
 * to zero. The count and the destroyed mark share one AtomicInteger, so hold and release take no
 * lock unless the stored value is negative.
 */
package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;

@Inaccessible
public final class ReferenceCounter {
	/**
	 * The top two bits mark destruction and make the whole value negative. Negative is the single
	 * test the lock-free paths use. The count lives in the low 30 bits, so 0xc0000003 means
	 * destroyed with three holds left.
	 */
	private static final int DESTROYED_BITMASK = 0xc0000000;
	private static final int COUNT_BITMASK = ~DESTROYED_BITMASK;
	
	private static final boolean IS_DEBUG = DebugOptions.isDebug();

	private final AtomicInteger atomicInteger = new AtomicInteger(0);
	private Object reference; // cleared once destruction completes

	/**
	 * Both flags are written only inside synchronized methods, and destroyComplete is set only
	 * after destroyCalled.
	 */
	private boolean destroyCalled;
	private boolean destroyComplete;
	
	private boolean overOrUnderFlowed; // once set, later state queries throw instead of returning

	private Runnable destroyHook;
	
	// Constructor
	public ReferenceCounter() {
		this(null);
	}
	
	public ReferenceCounter(Object ref) {	
		reference = ref;
	}
	
/********************************* Reference Counting *********************************/

	public final int increment() {
		int bitsAfter = atomicInteger.incrementAndGet();
		int count = bitsAfter & COUNT_BITMASK;
		
		// A negative value means either that destroy has set the mark or that the count ran into
		// the sign bit; the slow path tells these apart.
		if (bitsAfter < 0) count = incrementAfterDestroy(bitsAfter, count);
		
		return count;
	}
	
	public final int decrement() {
		int bitsAfter = atomicInteger.decrementAndGet();
		int count = bitsAfter & COUNT_BITMASK; 	
		
		if (bitsAfter < 0) count = decrementAfterDestroy(bitsAfter, count);
	
		return count;
	}
		
	public final Object acquire() {
		Object ref = reference;
		int count = increment();
		// The reference is read before the increment, and a refused hold yields -1, so null is
		// returned.
		if (count < 0) ref = null; // increment has returned a destroyed code (i.e. negative)
		
		return ref;
	}
	
	public final int release(Object ref) {		
		// A completed destroy nulls the reference, so identity is checked only before that point.
		if (ref != reference && !isDestroyComplete()) // throws OverFlowed or UnderFlowed Error
			throw new IllegalArgumentException("Invalid reference");				
		
		return decrement();
	}
	
/********************************** Object Destruction ********************************/


	public final int getCount() {
		int bits = atomicInteger.get();
		int count = bits & COUNT_BITMASK;
		if (bits < 0) count = getRealCount(count);		
		return count;
	}
	
	public final boolean isDestroyed() {
		boolean destroyed = false;
		// A negative value without destroyCalled returns false, unless an overflow was already
		// recorded, in which case this throws.
		if (atomicInteger.get() < 0) {
			destroyed = isDestroyCalled();
		}
		return destroyed;
	}
	
	// Destroy -> allows 'destroyHook' Runnable to be called once resourceCount is zero
	public final synchronized int destroy() {
		int count = -1;
		if (!destroyCalled) {
			destroyCalled = true;
			int valueNow = 0;
			AtomicInteger counter = atomicInteger;
			// The first guess is 0; each retry uses the value just read, so the mark is added to
			// the live count without losing concurrent changes. Example: with count 3 the first
			// CAS fails and the next stores 0xc0000003.
			while (!counter.compareAndSet(valueNow, valueNow | DESTROYED_BITMASK)) {
				valueNow = counter.get();
				if (valueNow < 0) overOrUnderFlowed(null);
			}
			
			// With no holds, destruction completes now and -1 reports it gone; otherwise the live
			// count is returned and the last decrement will complete it.
			if (valueNow == 0) {
				completeDestroy();
				valueNow = -1;
			}
			count = valueNow;
		} else if (!destroyComplete) {
			count = getCount();
			// A zero count before completion is a last decrement still on its way to
			// completeDestroy, so it is reported as -1.
			if (count == 0) count = -1;
		}
		
		return count;
	} 	
		
	// Destroy Hook -> defines Runnable object to be called once resourceCount is zero
	public final synchronized int destroy(Runnable hook) {
		int count = -1;
		if (!destroyComplete) {
			if (hook != null) {
				// A hook can be registered only before the first destroy; after that, passing the
				// same hook again is accepted and any other hook throws.
				if (!destroyCalled) {
					destroyHook = hook;
				} else if (destroyHook == null) {
					throw new IllegalArgumentException("Destroy hook cannot be registered after destroy has been called");
				} else if (hook == destroyHook) {
					// continue
				} else {
					throw new IllegalArgumentException("Destroy hook already registered");
				}
			}
			count = destroy();
		}
		return count;
	}
	
	/*************************** Reference Counting and Object Destruction *******************************/

	private synchronized boolean isDestroyCalled() {
		if (overOrUnderFlowed) overOrUnderFlowed(null);
		return destroyCalled;
	}
	
	private synchronized boolean isDestroyComplete() {
		if (overOrUnderFlowed) overOrUnderFlowed(null);
		return destroyComplete;
	}	
	
	private synchronized void completeDestroy() {
		if (!destroyComplete) {
			destroyComplete = true;
			reference = null;
			// Pins the value to the bare mark with count zero.
			atomicInteger.set(DESTROYED_BITMASK);
						
			Runnable hook = destroyHook;
			if (hook != null) {
				destroyHook = null;
				// The hook is cleared before it runs so it runs once; it runs while this counter's
				// lock is held.
				hook.run();
			}
		}
	}
	
	private synchronized int decrementAfterDestroy(int bitsAfter, int count) {
		
		if (!destroyCalled) {	
			overOrUnderFlowed("Reference counter underflowed, has the caller double-decremented?");
			
		} else if (!destroyComplete) {
			// Example: 0xc0000001 decrements to 0xc0000000, giving count 0, so destruction
			// completes and -1 is returned.
			if (count == 0) {
				completeDestroy();
				count = -1;
			} 
		} else {
			atomicInteger.set(DESTROYED_BITMASK);
			count = -1;
		}
		
		return count;
	}

	private synchronized int incrementAfterDestroy(int bitsAfter, int count) {
		
		if (!destroyCalled) {	
			overOrUnderFlowed("Reference counter overflowed, has the caller forgot to decrement?");
			
		} else if (!destroyComplete) {
			// A hold taken after destroy is undone at once; if it was the last hold, that
			// decrement completes destruction.
			decrement();
			
		} else {
			atomicInteger.set(DESTROYED_BITMASK);
			
		}

		return -1;
	}
	
	private synchronized int getRealCount(int count) {
		if (!destroyCalled) overOrUnderFlowed(null); 
		else if (destroyComplete) count = 0;
		return count;
	}
	
	/*************************** Error Handling for Reference Counting *******************************/
	
	private synchronized void overOrUnderFlowed(String desc) {
		// The flag is sticky, so later state queries rethrow; with debugging on, the exception is
		// also passed to VMLog's assert.
		if (!overOrUnderFlowed) overOrUnderFlowed = true;
		if (desc == null) desc = "Reference counter overflowed or underflowed";
	
		IllegalStateException exception = new IllegalStateException(desc);
		if (IS_DEBUG) VMLog.__assert(false, exception);
		throw exception;
	}
}
