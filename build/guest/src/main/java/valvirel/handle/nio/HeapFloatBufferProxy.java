/*
 * A heap variant of FloatBufferProxy that forwards each operation to the inherited host backend
 * __float_backend. Derived views are wrapped in a new proxy that receives this proxy's
 * deallocator. The backend's isDirect answer for the view picks DirectFloatBufferProxy, which is
 * also handed this proxy, or another HeapFloatBufferProxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.FloatBufferBackend;

@Inaccessible
class HeapFloatBufferProxy
    extends FloatBufferProxy
    {
    /**
     * Hands the backend and deallocator to FloatBufferProxy, which holds them as __float_backend
     * and __deallocator.
     */
    HeapFloatBufferProxy(
            final FloatBufferBackend delegate,
            final DirectByteBufferProxy.Deallocator dealloc)
        {
        super(delegate, dealloc);
        }

    @Override
    public final boolean isReadOnly() { return __float_backend.isReadOnly(); }

    @Override
    public final boolean isDirect() { return __float_backend.isDirect(); }

    @Override
    public final float get() { return __float_backend.get(); }

    @Override
    public final float get(final int index) { return __float_backend.get(index); }

    /**
     * The kind of the new proxy follows the new backend view, not the kind of this proxy.
     */
    @Override
    public final FloatBufferProxy slice()
        {
        final FloatBufferBackend bbuf = __float_backend.slice();
        if (bbuf.isDirect()) return new DirectFloatBufferProxy(bbuf, __deallocator, this);
        return new HeapFloatBufferProxy(bbuf, __deallocator);
        }

    @Override
    public final FloatBufferProxy duplicate()
        {
        final FloatBufferBackend bbuf = __float_backend.duplicate();
        if (bbuf.isDirect()) return new DirectFloatBufferProxy(bbuf, __deallocator, this);
        return new HeapFloatBufferProxy(bbuf, __deallocator);
        }

    @Override
    public final FloatBufferProxy asReadOnlyBuffer()
        {
        final FloatBufferBackend bbuf = __float_backend.asReadOnlyBuffer();
        if (bbuf.isDirect()) return new DirectFloatBufferProxy(bbuf, __deallocator, this);
        return new HeapFloatBufferProxy(bbuf, __deallocator);
        }

    /**
     * Returns this so a chain of guest calls stays on one proxy.
     */
    @Override
    public final FloatBufferProxy put(final int index, final float value)
        {
        __float_backend.put(index, value);
        return this;
        }

    @Override
    public final FloatBufferProxy put(final float value)
        {
        __float_backend.put(value);
        return this;
        }

    @Override
    public final FloatBufferProxy compact()
        {
        __float_backend.compact();
        return this;
        }

    /**
     * convertToGuest turns the backend's host ByteOrder into the guest's ByteOrder object.
     */
    @Override
    public ByteOrder order()
        {
        return ByteOrderAccessor.convertToGuest(__float_backend.order());
        }


    }
