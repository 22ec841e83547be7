/*
 * Describes one unit of taint as a source plus a description, and offers static queries over taint
 * arrays in which each slot holds the taint of one element, or null if that element is untainted.
 * The String helpers fetch the array from TaintBackend and then apply the array helpers, and every
 * array helper filters entries by whether their source is in the given set. Position matters:
 * filtering keeps the array length, so slot i still matches element i.
 */
package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

import java.util.Set;

import valvirel.core.config.Flag;

@Inaccessible
public class TaintData {
    public static final boolean IS_DISABLED_TAINT_METADATA = Flag.getBoolean("oceanic.ReduceTaintMetadata");
    public final TaintSource source;
    public final TaintDescription taintDescription;

    public static TaintData[] getTaintData(final String string, final Set<TaintSource> sources) {
        TaintData[] taintData = TaintBackend.getTaintData(string);
        return filterBySources(taintData, sources);
    }
    public static boolean isTaintedWithAnyOfTaintSources(final String string, final Set<TaintSource> sources) {
        TaintData[] taintData = TaintBackend.getTaintData(string);
        // hasAnyOfTaintSouces does not accept a null array, so the null check has to come first.
        return taintData != null && hasAnyOfTaintSouces(taintData, sources);
    }

    public static TaintData[] filterBySources(final TaintData[] taintData, final Set<TaintSource> sources) {
        if (taintData == null) return null;
        // Slots that don't match stay null instead of being dropped: for [A, B, null], with only
        // A's source allowed, the result is [A, null, null].
        TaintData[] result = new TaintData[taintData.length];
        for (int i = 0; i < taintData.length; i++) {
            TaintData taint = taintData[i];
            if (taint != null && sources.contains(taint.source)) {
                result[i] = taint;
            }
        }
        return result;
    }

    public static boolean hasAnyOfTaintSouces(final TaintData[] taintData, final Set<TaintSource> sources) {
        for (TaintData data : taintData) {
            if (data != null && sources.contains(data.source)) {
                return true;
            }
        }
        return false;
    }

    public static TaintData getTaintData(final TaintData[] taintData, final int taintOffset, final Set<TaintSource> sources) {
    	// An offset at or past the end yields null rather than an exception.
    	if (taintData != null && taintData.length > taintOffset) {
			final TaintData taintDataElement = taintData[taintOffset];
			if (taintDataElement != null) {
				final TaintSource source = taintDataElement.source;
				if (sources.contains(source)) {
					return taintDataElement;
				}
			}
			return null;
		}
    	return null;
    }

	/**
	 * Reports whether the element at the given offset is tainted by one of the given sources.
	 */
	public static boolean isTainted(final TaintData[] taintData, final int taintOffset, final Set<TaintSource> sources) {
		return getTaintData(taintData, taintOffset, sources) != null;
	}

    public static boolean checkAtLeastOneTainted(final TaintData[] taintData, int taintOffset, final int taintLength, final Set<TaintSource> sources) {
    	if (taintData == null) {
    		return false;
    	}
    	// taintLength works as an exclusive end index, not a count: an offset of 2 and a length of
    	// 5 check slots 2, 3 and 4.
    	for (; taintOffset < taintLength; taintOffset++) {
			if (isTainted(taintData, taintOffset, sources)) {
				return true;
			}
		}
    	return false;
    }

	public static boolean checkFullyTainted(final TaintData[] taintData, final Set<TaintSource> sources) {
		return checkFullyTainted(taintData, 0, taintData.length, sources);
	}

	public static boolean checkFullyTainted(final TaintData[] taintData, int taintOffset, final int taintLength, final Set<TaintSource> sources) {
		if (taintData == null) {
			return false;
		}
		// An empty range, where the offset is already at or past the end, counts as fully tainted
		// and returns true.
		for (; taintOffset < taintLength; taintOffset++) {
			if (!isTainted(taintData, taintOffset, sources)) {
				return false;
			}
		}
		return true;
	}

	public static TaintData createTestInstance() {
		return new TaintData(TaintDescription.fromLabel("BuiltInSelfTest.TAINTING: the quick brown fox jumped over the lazy dog"),
				TaintSource.BUILT_IN_SELF_TEST);
	}

	public TaintData(TaintSource source, TaintDescription taintDescription) {
		if (source == null) {
			throw new IllegalArgumentException("TaintSource should never be null");
		}
		if (taintDescription == null) {
			throw new IllegalArgumentException("TaintDescription should never be null");
		}

		this.source = source;
		this.taintDescription = taintDescription;
	}

	/**
	 * Skips the null checks of the public constructor; it is called only by createTestInstance and
	 * copy, with values taken from a fixed label or from an existing instance.
	 */
	private TaintData(TaintDescription desc, TaintSource taintSource) {
		this.source = taintSource;
		this.taintDescription = desc;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TaintData) {
			final TaintData otherData = (TaintData) obj;
			// Sources are compared by identity, which is enough because TaintSource values are
			// enum constants; descriptions use equals, and hashCode combines the same two fields
			// so the two methods stay consistent.
			return this.source == otherData.source
					&& this.taintDescription.equals(otherData.taintDescription);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * source.hashCode() + taintDescription.hashCode();
	}

	@Override
	public String toString() {
		return TaintDebugger.toString(this);
	}

	public TaintData copy() {
		// The new instance shares this one's description object instead of duplicating it.
		return new TaintData(this.taintDescription, this.source);
	}
}
