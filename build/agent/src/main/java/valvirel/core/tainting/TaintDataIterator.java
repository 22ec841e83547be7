/*
 * Walks a string's or builder's taint array and yields one TaintData for each run of consecutive
 * slots that hold the same object with a source in the requested set. After each hasNext or next,
 * getStartIndex, getEndIndex and getSubsequence describe the half-open range of that run. findNext
 * does the scanning, and nextData caches a found run so that repeated hasNext calls do not
 * advance.
 */
package valvirel.core.tainting;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class TaintDataIterator implements Iterator<TaintData> {
	/**
	 * Its null array makes findNext fail at once, so hasNext is false and next throws.
	 */
	private static final TaintDataIterator NO_TAINT_ITERATOR = new TaintDataIterator(null, null, null);

	public static TaintDataIterator iterator(final String string, final EnumSet<TaintSource> sources) {
		TaintData[] taint = TaintBackend.getTaintData(string);
		if (taint == null) {
			return NO_TAINT_ITERATOR;
		}
		return new TaintDataIterator(taint, string, sources);
	}
	public static TaintDataIterator iterator(final StringBuilder string, final EnumSet<TaintSource> sources) {
		TaintData[] taint = TaintBackend.getTaintData(string);
		if (taint == null) {
			return NO_TAINT_ITERATOR;
		}
		return new TaintDataIterator(taint, string, sources);
	}

	private TaintData[] taintData;
	private CharSequence charSequence;
	private int length;
	private int startIndex = 0;
	private int endIndex = 0;
	private TaintData nextData;
	private EnumSet<TaintSource> sources;

	private TaintDataIterator() {
		taintData = new TaintData[0];
		charSequence = null;
	}

	private TaintDataIterator(final TaintData[] taint, final CharSequence string, final EnumSet<TaintSource> sources) {
		taintData = taint;
		charSequence = string;
		this.sources = sources;
		if (taint != null) {
			int charLength = charSequence.length();
			// Scanning stops at the shorter of the taint array and the character sequence.
			length = taint.length < charLength ? taint.length : charLength;
		}
	}
	@Override
	public boolean hasNext() {
		if (nextData != null) {
			return true;
		}
		return findNext();
	}
	private boolean findNext() {
        if (taintData == null) return false;

		TaintData currentData = null;
        int nextIndex;
		for (nextIndex = endIndex; nextIndex < length; nextIndex++) {
			final TaintData next = taintData[nextIndex];
			// Entries are compared by reference; a null slot ends a run, while an entry whose
			// source is outside the set neither starts nor ends one. For [null, A, A, B, null],
			// the runs are A over [1, 3) and B over [3, 4).
			if (next != currentData && (next == null || sources.contains(next.source))) {
				if (currentData != null) {
					endIndex = nextIndex;
					return true;
				}
				currentData = next;
				startIndex = nextIndex;
				nextData = next;
			}
		}
		endIndex = nextIndex;
		// Dropping the array marks the scan as finished, so later findNext calls return false and
		// getTaintData returns null.
		taintData = null;
		return currentData != null;
	}
	@Override
	public TaintData next() {
		TaintData next = nextData;
		if (next == null) {
			if (!findNext()) {
				throw new NoSuchElementException();
			}
			next = nextData;
		}
		nextData = null;
		return next;
	}
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
	public CharSequence getSubsequence() {
		int end = endIndex;
		if (end <= length) {
			// An end index of 0 means no run has been found yet.
			if (end > 0) {
				return charSequence.subSequence(startIndex, end);
			}
			throw new IllegalStateException("Taint error");
		}
		throw new NoSuchElementException("Taint error");
	}
	public int getStartIndex() {
		int end = endIndex;
		if (end <= length) {
			if (end > 0) {
				return startIndex;
			}
			throw new IllegalStateException("Taint error");
		}
		throw new NoSuchElementException("Taint error");
	}
	public int getEndIndex() {
		int end = endIndex;
		if (end <= length) {
			if (end > 0) {
				return end;
			}
			throw new IllegalStateException("Taint error");
		}
		throw new NoSuchElementException("Taint error");
	}
	public TaintData[] getTaintData() {
		return taintData;
	}
}
