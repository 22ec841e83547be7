/*
 * A ByteBufferProxy for heap buffers that forwards every read, write and state query to its
 * backend (__byte_backend) and returns itself from writes so calls can be chained. For slice,
 * duplicate, asReadOnlyBuffer and the typed views, it first asks the backend for a new backend. It
 * then picks the proxy class from that backend's isDirect answer: a Direct proxy, which also
 * receives this proxy, or a Heap proxy. Every derived proxy gets this proxy's __deallocator, so a
 * family of views shares one deallocator.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.CharBufferBackend;
import valvirel.host.nio.DoubleBufferBackend;
import valvirel.host.nio.FloatBufferBackend;
import valvirel.host.nio.IntBufferBackend;
import valvirel.host.nio.LongBufferBackend;
import valvirel.host.nio.ShortBufferBackend;

@Inaccessible
class HeapByteBufferProxy extends ByteBufferProxy
{
	/**
	 * dealloc is passed up unchanged and later handed to each derived proxy.
	 */
	HeapByteBufferProxy(ByteBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc)
	{
		super(backend, dealloc);
	}

	public
	@Override
	final boolean isReadOnly()
	{
		return __byte_backend.isReadOnly();
	}

	
	public
	@Override
	final ByteBufferProxy slice()
	{
		// The proxy type follows the new backend, not this one. For example, a heap backend whose
		// slice reports isDirect() false gives a new HeapByteBufferProxy with the same
		// __deallocator; a direct result instead gets this proxy as a third constructor argument.
		ByteBufferBackend backend = __byte_backend.slice();
		if (backend.isDirect())
		{
			return new DirectByteBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapByteBufferProxy(backend, __deallocator);
		}
	}

	
	public
	@Override
	final ByteBufferProxy duplicate()
	{
		ByteBufferBackend backend = __byte_backend.duplicate();
		if (backend.isDirect())
		{
			return new DirectByteBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapByteBufferProxy(backend, __deallocator);
		}
	}

	
	public
	@Override
	final ByteBufferProxy asReadOnlyBuffer()
	{
		// When a heap proxy is built, its isReadOnly asks this new backend.
		ByteBufferBackend backend = __byte_backend.asReadOnlyBuffer();
		if (backend.isDirect())
		{
			return new DirectByteBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapByteBufferProxy(backend, __deallocator);
		}
	}

	public
	@Override
	final byte get()
	{
		// The position for relative access is tracked by the backend; this method only forwards.
		return __byte_backend.get();
	}

	
	public
	@Override
	final ByteBufferProxy put(byte value)
	{
		__byte_backend.put(value);
		return this;
	}

	public
	@Override
	final byte get(int index)
	{
		return __byte_backend.get(index);
	}

	
	public
	@Override
	final ByteBufferProxy put(int index, byte value)
	{
		__byte_backend.put(index, value);
		return this;
	}

	
	public
	@Override
	final ByteBufferProxy compact()
	{
		// Compaction happens in the backend; returning this keeps the same proxy, and so the same
		// guest object, in use.
		__byte_backend.compact();
		return this;
	}

	public
	@Override
	final boolean isDirect()
	{
		// Comes from the backend, the same test that slice and the typed views use to choose a
		// proxy class.
		return __byte_backend.isDirect();
	}

	public
	@Override
	final char getChar()
	{
		return __byte_backend.getChar();
	}

	public
	@Override
	final ByteBufferProxy putChar(char value)
	{
		__byte_backend.putChar(value);
		return this;
	}

	public
	@Override
	final char getChar(int index)
	{
		return __byte_backend.getChar(index);
	}

	
	public
	@Override
	final ByteBufferProxy putChar(int index, char value)
	{
		__byte_backend.putChar(index, value);
		return this;
	}

	
	public
	@Override
	final CharBufferProxy asCharBuffer()
	{
		// The backend builds the char backend; a direct result becomes a DirectCharBufferProxy
		// tied to this proxy, otherwise a HeapCharBufferProxy, both sharing the deallocator.
		CharBufferBackend backend = __byte_backend.asCharBuffer();

		if (backend.isDirect())
		{
			return new DirectCharBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapCharBufferProxy(backend, __deallocator);
		}
	}

	public
	@Override
	final short getShort()
	{
		return __byte_backend.getShort();
	}

	public
	@Override
	final ByteBufferProxy putShort(short value)
	{
		__byte_backend.putShort(value);
		return this;
	}

	public
	@Override
	final short getShort(int index)
	{
		return __byte_backend.getShort(index);
	}

	public
	@Override
	final ByteBufferProxy putShort(int index, short value)
	{
		__byte_backend.putShort(index, value);
		return this;
	}

	
	public
	@Override
	final ShortBufferProxy asShortBuffer()
	{
		ShortBufferBackend backend = __byte_backend.asShortBuffer();

		if (backend.isDirect())
		{
			return new DirectShortBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapShortBufferProxy(backend,__deallocator);
		}
	}

	public
	@Override
	final int getInt()
	{
		return __byte_backend.getInt();
	}

	public
	@Override
	final ByteBufferProxy putInt(int value)
	{
		__byte_backend.putInt(value);
		return this;
	}

	public
	@Override
	final int getInt(int index)
	{
		return __byte_backend.getInt(index);
	}

	
	public
	@Override
	final ByteBufferProxy putInt(int index, int value)
	{
		__byte_backend.putInt(index, value);
		return this;
	}

	
	public
	@Override
	final IntBufferProxy asIntBuffer()
	{
		IntBufferBackend backend = __byte_backend.asIntBuffer();

		if (backend.isDirect())
		{
			return new DirectIntBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapIntBufferProxy(backend,__deallocator);
		}
	}

	public
	@Override
	final long getLong()
	{
		return __byte_backend.getLong();
	}

	public
	@Override
	final ByteBufferProxy putLong(long value)
	{
		__byte_backend.putLong(value);
		return this;
	}

	public
	@Override
	final long getLong(int index)
	{
		return __byte_backend.getLong(index);
	}

	
	public
	@Override
	final ByteBufferProxy putLong(int index, long value)
	{
		__byte_backend.putLong(index, value);
		return this;
	}

	
	public
	@Override
	final LongBufferProxy asLongBuffer()
	{
		LongBufferBackend backend = __byte_backend.asLongBuffer();

		if (backend.isDirect())
		{
			return new DirectLongBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapLongBufferProxy(backend,__deallocator);
		}
	}

	public
	@Override
	final float getFloat()
	{
		return __byte_backend.getFloat();
	}

	public
	@Override
	final ByteBufferProxy putFloat(float value)
	{
		__byte_backend.putFloat(value);
		return this;
	}

	public
	@Override
	final float getFloat(int index)
	{
		return __byte_backend.getFloat(index);
	}

	public
	@Override
	final ByteBufferProxy putFloat(int index, float value)
	{
		__byte_backend.putFloat(index, value);
		return this;
	}

	
	public
	@Override
	final FloatBufferProxy asFloatBuffer()
	{
		FloatBufferBackend backend = __byte_backend.asFloatBuffer();

		if (backend.isDirect())
		{
			return new DirectFloatBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapFloatBufferProxy(backend,__deallocator);
		}
	}

	public
	@Override
	final double getDouble()
	{
		return __byte_backend.getDouble();
	}

	public
	@Override
	final ByteBufferProxy putDouble(double value)
	{
		__byte_backend.putDouble(value);
		return this;
	}

	public
	@Override
	final double getDouble(int index)
	{
		return __byte_backend.getDouble(index);
	}

	
	public
	@Override
	final ByteBufferProxy putDouble(int index, double value)
	{
		__byte_backend.putDouble(index, value);
		return this;
	}

	
	public
	@Override
	final DoubleBufferProxy asDoubleBuffer()
	{
		// The double view is chosen the same way, and the deallocator reaches it unchanged.
		DoubleBufferBackend backend = __byte_backend.asDoubleBuffer();

		if (backend.isDirect())
		{
			return new DirectDoubleBufferProxy(backend, __deallocator, this);
		}
		else
		{
			return new HeapDoubleBufferProxy(backend,__deallocator);
		}
	}
}
