/*
 * Maps host annotation instances to guest annotation instances using a small array of pairs that
 * grows by four slots whenever it is full. Lookups read the volatile array without locking and
 * stop at the first empty slot, while the synchronized put fills slots in order. Matching starts
 * by identity and switches permanently to equals once put sees a key that is equal to a stored key
 * but is a different object.
 */
package valvirel.host.lang;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;

public final class AnnotationCache
{
	private static final int INITIAL_CACHE_SIZE = 4;
	
	/**
	 * Filled from index 0 with no gaps, so the first null marks the end of the used part. The
	 * field stays null until the first put.
	 */
	private volatile Pair[] previous;
	private volatile boolean mustUseEqualsMethod;
	
	public Annotation get(Annotation hostAnno)
	{
		final Pair[] prev = this.previous;
		if (prev == null)
        {
            return null;
        }

        // An identity match would miss an equal but distinct annotation object; put raises the
        // flag the first time that case appears.
        if ( ! this.mustUseEqualsMethod )
		{
			return getFast(prev, hostAnno);
		}
		else
		{
			return getSlow(prev, hostAnno);
		}
	}
	
	private Annotation getFast(Pair[] prev, final Annotation hostAnno)
	{
		for ( Pair next : prev )
		{
			if (next == null)
            {
                break;
            }

            if (hostAnno == next.keyRef)
			{
				return cast(next.valueRef);
			}
		}
		
		return null;
	}
	
	private Annotation getSlow(Pair[] prev, final Annotation hostAnno)
	{
		for ( Pair next : prev )
		{
			if (next == null)
            {
                break;
            }

            if (hostAnno.equals(next.keyRef))
			{
				return cast(next.valueRef);
			}
		}
		
		return null;
	}
	
	/**
	 * For an equal key, put returns the guest value already stored instead of replacing it, so the
	 * first guest annotation wins. Example: with all four slots full, a fifth put copies them into
	 * an eight-slot array and stores the new pair at index 4. The new array is published only
	 * after the pair is in place, so readers never see a partly filled slot.
	 */
	public synchronized Annotation put(Annotation hostAnno, Annotation guestAnno)
	{
		if (this.previous == null)
		{
			this.previous = new Pair[INITIAL_CACHE_SIZE];
		}
			
		for ( int i = 0; i < this.previous.length; i++ )
		{
			final Pair next = this.previous[i];
			if (next == null)
			{
				this.previous[i] = new Pair(hostAnno, guestAnno);
				return guestAnno;
			}
			
			if (hostAnno.equals(next.keyRef))
			{
				if ( hostAnno == next.keyRef )
				{
					BuiltInSelfTest.REFLECTION.failIfEnabled("Invalid condition");
				}
				else
				{
					this.mustUseEqualsMethod = true;
				}

				return cast(next.valueRef);
			}
		}
		
		// cache is full
		Pair[] newCache = Arrays.copyOf(this.previous, this.previous.length + INITIAL_CACHE_SIZE);
		newCache[this.previous.length] = new Pair(hostAnno, guestAnno);
		
		// Self-test check that every index from 0 through the new entry is filled.
		for ( int i = this.previous.length; i >= 0; i-- )
		{
			if ( newCache[i] == null )
			{
				BuiltInSelfTest.REFLECTION.failIfEnabled("Invalid state");
			}
		}
		this.previous = newCache;
		return guestAnno;
	}
	

    private static Annotation cast(Object obj)
    {
        return (Annotation) obj;
    }
}
