package valvirel.core.tainting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Buffers per-character taint-datas of a tainted object and applies them to a target object.
final class TraceBuffer {

	/**
	 * May be a fixed-size view over a caller's array. makeAppendable copies it into an ArrayList
	 * before any add, which would otherwise throw.
	 */
	private List<TaintData> buffer; 
	
	private final Object taintedObject;
	
	// no taint-data
	public TraceBuffer() {
		// The casts select the private constructor, since a bare null would match several
		// overloads.
		this((Object)null, (TaintData[])null);
	}
	
	// standalone taint-data
	TraceBuffer(TaintData[] taintData) {
		this((Object)null, taintData);
	}
	
	private TraceBuffer(Object tainted, TaintData[] taintData)
	{
		if (taintData != null)
			this.buffer = Arrays.asList(taintData);
		else
			this.buffer = new ArrayList<TaintData>();
		// Null for standalone buffers, so setTaintData() then returns null and applies nothing.
		taintedObject = tainted;
	}
	
	/**
	 * reserved is only the initial capacity. The buffer starts empty, and charAt returns null
	 * until entries are appended.
	 */
	TraceBuffer(int reserved) {
		this.buffer = new ArrayList<TaintData>(reserved);
		taintedObject = null;
	}

	TraceBuffer(String str) {
		this(str, TaintBackend.getTaintData(str));
	}
	
	TraceBuffer(StringBuilder str) {
		this(str, TaintBackend.getTaintData(str));
	}
	
	TraceBuffer(StringBuffer str) {
		this(str, TaintBackend.getTaintData(str));
	}
	
	TraceBuffer(byte[] b) {
		this(b, TaintBackend.getTaintData(b));
	}
	
	TraceBuffer(char[] ch) {
		this(ch, TaintBackend.getTaintData(ch));
	}
	
	TraceBuffer(CharSequence cs) {
		this(cs, getTaintDataFor(cs));
	}
	
	TraceBuffer(Appendable appendable) {
		this(appendable, getTaintDataFor(appendable));
	}

	private static TaintData[] getTaintDataFor(CharSequence cs) {
		if (cs instanceof String)
			return TaintBackend.getTaintData((String)cs);
		if (cs instanceof StringBuilder)
			return TaintBackend.getTaintData((StringBuilder)cs);
		if (cs instanceof StringBuffer)
			return TaintBackend.getTaintData((StringBuffer)cs);
		if (cs == null)
			return null;

		// Other CharSequence types are rejected; null yields an empty buffer.
		throw new IllegalArgumentException("Invalid type '" + cs.getClass() + "' for trace buffer");
	}

	private static TaintData[] getTaintDataFor(Appendable str) {
		if (str instanceof StringBuilder)
			return TaintBackend.getTaintData((StringBuilder)str);
		if (str instanceof StringBuffer)
			return TaintBackend.getTaintData((StringBuffer)str);
		if (str == null)
			return null;

		throw new IllegalArgumentException("Invalid type '" + str.getClass() + "' for trace buffer");		
	}
	
	private TaintData get(int i) {
		// An index at or past the size gives null rather than an exception; a negative index still
		// throws.
		if (i < buffer.size())
			return buffer.get(i);
		else
			return null;
	}

	private void makeAppendable() {
		if (!(buffer instanceof ArrayList))
			buffer = new ArrayList<TaintData>(buffer);
	}

	private void add(TaintData td) {
		makeAppendable();
		buffer.add(td); 
	} 

	Object setTaintData() {
		return setTaintDataImpl(taintedObject);
	}
	
	Object setTaintData(Object obj) {
		return setTaintDataImpl(obj);
	}
	
	private Object setTaintDataImpl(Object obj) {
		if (obj != null)
		{
		    TaintData[] taint = getTaintData();
		    // A String cannot be changed, so a new tainted string is returned and the caller must
		    // use it. Other supported types are updated in place, and unknown types are returned
		    // untouched.
		    if (obj instanceof String)
			    return TaintBackend.newTaintedString((String)obj, taint); 

			if (obj instanceof StringBuilder) {
			    TaintBackend.setTaintData((StringBuilder)obj, taint);
			} else
			if (obj instanceof StringBuffer) {
				TaintBackend.setTaintData((StringBuffer)obj, taint);
			} else
			if (obj instanceof byte[]) {
				TaintBackend.setTaintData((byte[])obj, taint);
			} else
			if (obj instanceof char[]) {
				TaintBackend.setTaintData((char[])obj, taint);
			}
		}
	    return obj;
	}

	private TaintData[] getTaintData() { 
		List<TaintData> buf = buffer;

		// Produces a new array each time, so later appends do not alter taint data already
		// applied.
		return buf.toArray(new TaintData[]{});
	}

	// It uses List.get() to take specified taint-data for the given index. If the index
	// is not less than the current size, it returns null
	// INPUT  : index [0..buffer.length)
	// OUTPUT : taint-data for the given index
	TaintData charAt(int index) {
		return get(index);
	}

	// It converts the current buffer to a growable list if needed
	// and appends the new taint-data
    // INPUT  : taint-data
    // OUTPUT : the current buffer is enlarged by one element
    void append(TaintData td) { 
    	add(td);
    }

	void append(TraceBuffer tb, int start, int end) {
	   makeAppendable();
	   // Reads through get, so positions beyond tb's size append null: tb of size 3 with start 1
	   // and end 5 adds two entries, then two nulls.
	   for (int i = start; i < end; i++)
		   buffer.add(tb.get(i));
	}
	
	void append(TraceBuffer tb) { 
	   makeAppendable();
	   buffer.addAll(tb.buffer);
	}
}
