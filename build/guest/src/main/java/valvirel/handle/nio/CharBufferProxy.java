/*
 * Guest-side CharBuffer that passes most operations to a host CharBufferBackend held in
 * charBackend, and returns this from mutators so calls can be chained. The static allocate and
 * wrap factories get a backend from __nio_backend and then pick DirectCharBufferProxy or
 * HeapCharBufferProxy from the backend's isDirect() result, so the caller does not choose the
 * concrete subclass. Methods that take another proxy unwrap its charBackend and hand the two
 * backends to each other, so both proxies must hold a backend. Views, position-based single-char
 * access and compaction are left abstract for the subclasses.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.core.config.VMLog;
import valvirel.host.nio.CharBufferBackend;

/**
 * Proxy class proxying CharBuffer implementation in guest.
 * 
 */
@Inaccessible
public abstract class CharBufferProxy extends BufferProxy {
	/**
	 * This is the same object passed to the superclass as its backend, kept here with its
	 * char-specific type so no cast is needed.
	 */
	private CharBufferBackend charBackend;
	
	CharBufferProxy(CharBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
		super(backend, dealloc);
		this.charBackend = backend;
	}	

	public final boolean hasArray() {
		return this.charBackend.hasArray();
	}

	public final char[] array() {
		return this.charBackend.array();
	}

	public final int arrayOffset() {
		return this.charBackend.arrayOffset();
	}
	
	/**
	 * Uses the other buffer's backend, so a proxy with no backend trips the VM assertion and then
	 * fails with InternalError before anything reaches the host.
	 */
	public int read(CharBufferProxy proxy) throws IOException {
		CharBufferBackend otherBuffer = proxy.charBackend;
		if (otherBuffer != null)
			return this.charBackend.read(otherBuffer);
		else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	public CharBufferProxy get(char[] dst, int off, int len) {
		this.charBackend.get(dst, off, len);
		return this;
	}

	public CharBufferProxy get(char[] dst) {
		this.charBackend.get(dst);
		return this;
	}

	/**
	 * Handles a missing backend the same way as read; the copy itself happens between the two host
	 * backends.
	 */
	public CharBufferProxy put(CharBufferProxy src) {
		CharBufferBackend otherBuffer = src.charBackend;
		if (otherBuffer != null) {
			this.charBackend.put(otherBuffer);
			return this;
		} else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	public CharBufferProxy put(char[] src, int off, int len) {
		this.charBackend.put(src, off, len);
		return this;
	}

	public final CharBufferProxy put(char[] src) {
		this.charBackend.put(src);
		return this;
	}

	public CharBufferProxy put(String src, int start, int end) {
		this.charBackend.put(src, start, end);
		return this;
	}

	public final CharBufferProxy put(String src) {
		this.charBackend.put(src);
		return this;
	}
	
	/**
	 * Zero is accepted and gives an empty buffer; a negative capacity throws
	 * IllegalArgumentException before any array is made. For example, allocate(8) wraps a fresh
	 * 8-char array, and the subclass receives null for both its deallocator and its attachment.
	 */
	public static CharBufferProxy allocate(int capacity) {
		if (capacity >= 0) {
			char[] array = new char[capacity];
			CharBufferBackend backend = __nio_backend.wrap_char(array);
			if (backend.isDirect())
				return new DirectCharBufferProxy(backend, null, null); 
			else
				return new HeapCharBufferProxy(backend, null);
		}
		else
			throw new IllegalArgumentException();
	}

	public static CharBufferProxy wrap(char[] array, int offset, int capacity) {
		CharBufferBackend backend = __nio_backend.wrap_char(array, offset, capacity);
		if (backend.isDirect())
			return new DirectCharBufferProxy(backend, null, null); 
		else
			return new HeapCharBufferProxy(backend, null);
	}

	public static CharBufferProxy wrap(char[] array) {
		CharBufferBackend backend = __nio_backend.wrap_char(array);
		if (backend.isDirect())
			return new DirectCharBufferProxy(backend, null, null); 
		else
			return new HeapCharBufferProxy(backend, null);
	}

	public static CharBufferProxy wrap(CharSequence csq, int start, int end) {
		CharBufferBackend backend = __nio_backend.wrap_char(csq, start, end);
		if (backend.isDirect())
			return new DirectCharBufferProxy(backend, null, null); 
		else
			return new HeapCharBufferProxy(backend, null);
	}

	/**
	 * Wraps the other proxy's backend rather than the proxy itself; a null csq throws
	 * NullPointerException when its field is read.
	 */
	public static CharBufferProxy wrap(CharBufferProxy csq, int start, int end) {
		CharBufferBackend backend = __nio_backend.wrap_char(csq.charBackend, start, end);
		if (backend.isDirect())
			return new DirectCharBufferProxy(backend, null, null); 
		else
			return new HeapCharBufferProxy(backend, null);
	}

	public static CharBufferProxy wrap(CharSequence csq) {
		CharBufferBackend backend = __nio_backend.wrap_char(csq);
		if (backend.isDirect())
			return new DirectCharBufferProxy(backend, null, null); 
		else
			return new HeapCharBufferProxy(backend, null);
	}

	public static CharBufferProxy wrap(CharBufferProxy csq) {
		CharBufferBackend backend = __nio_backend.wrap_char(csq.charBackend);
		if (backend.isDirect())
			return new DirectCharBufferProxy(backend, null, null); 
		else
			return new HeapCharBufferProxy(backend, null);
	}

	/**
	 * Hash and equality both come from the backend, so they stay consistent, and two distinct
	 * proxies can be equal when their backends are.
	 */
	@Override
	public int hashCode() {
		return this.charBackend.__hashCode();
	}

	@Override
	public boolean equals(Object ob) {
		if (ob == this) {
			return true;
		}
		
		if (ob instanceof CharBufferProxy) {
			CharBufferBackend otherBuffer = (((CharBufferProxy) ob).charBackend);
						
			if (otherBuffer != null) {
				return this.charBackend.__equals(otherBuffer);
			}
			else {
				// If the assertion lets execution continue, control falls through and the result
				// is false.
				VMLog.__assert(false, "should not happen");
			}
		}
		
		return false;
	}
	
	public int compareTo(CharBufferProxy that) {
		CharBufferBackend otherBuffer = that.charBackend;
		if (otherBuffer != null) {
			int result = this.charBackend.compareTo(otherBuffer);
			result = getCompareToResult(result);
			return result;
		}
		else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	public String toString() {
		return this.charBackend.__toString();
	}
	
	public final int length() {
		return this.charBackend.length();
	}

	public final char charAt(int index) {
		return this.charBackend.charAt(index);
	}

	public CharBufferProxy append(CharSequence c) {
		this.charBackend.append(c);
		return this;
	}

	/**
	 * Overloads that take a proxy append from its backend directly, not through the CharSequence
	 * path.
	 */
	public CharBufferProxy append(CharBufferProxy c) {
		this.charBackend.append(c.charBackend);
		return this;
	}

	public CharBufferProxy append(CharSequence csq, int start, int end) {
		this.charBackend.append(csq, start, end);
		return this;
	}

	public CharBufferProxy append(CharBufferProxy csq, int start, int end) {
		this.charBackend.append(csq.charBackend, start, end);
		return this;
	}

	public CharBufferProxy append(char c) {
		this.charBackend.append(c);
		return this;
	}

	/**
	 * Only a CharBufferProxy is accepted. For a String the exception message is "java.lang.String
	 * cannot be cast to java.nio.CharBuffer", and a null argument throws NullPointerException from
	 * getClass().
	 */
	public int compareTo(Object ob) {
		if (ob instanceof CharBufferProxy) {
			return compareTo((CharBufferProxy) ob);
		} else {
			String name = ob.getClass().getName();
			String msg = name + " cannot be cast to " + CharBuffer.class.getName();
			throw new ClassCastException(msg);
		}
	}

	/**
	 * These depend on the concrete buffer kind: views, single-char relative and indexed access,
	 * compaction, directness and byte order.
	 */
	public abstract CharBufferProxy slice();

	public abstract CharBufferProxy duplicate();

	public abstract CharBufferProxy asReadOnlyBuffer();

	public abstract char get();

	public abstract CharBufferProxy put(char c);

	public abstract char get(int index);

	public abstract CharBufferProxy put(int index, char c);

	public abstract CharBufferProxy compact();

	public abstract boolean isDirect();

	public abstract CharBufferProxy subSequence(int start, int end);

	public abstract ByteOrder order();

	public CharBufferBackend getCharBackend() {
		return this.charBackend;
	}
}
