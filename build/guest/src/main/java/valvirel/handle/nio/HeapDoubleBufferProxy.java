/*
 * A heap variant of DoubleBufferProxy that forwards each operation to the inherited host backend
 * __double_backend. Derived views are wrapped in a new proxy that receives this proxy's
 * deallocator. The backend's isDirect answer for the view picks DirectDoubleBufferProxy, which is
 * also handed this proxy, or another HeapDoubleBufferProxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.DoubleBufferBackend;

@Inaccessible
class HeapDoubleBufferProxy
    extends DoubleBufferProxy
    {
    /**
     * Hands the backend and deallocator straight to DoubleBufferProxy, which holds them as
     * __double_backend and __deallocator.
     */
    HeapDoubleBufferProxy(
            final DoubleBufferBackend delegate,
            final DirectByteBufferProxy.Deallocator dealloc)
        {
        super(delegate, dealloc);
        }

    @Override
    public final boolean isReadOnly() { return __double_backend.isReadOnly(); }

    @Override
    public final boolean isDirect() { return __double_backend.isDirect(); }

    @Override
    public final double get() { return __double_backend.get(); }

    @Override
    public final double get(final int index) { return __double_backend.get(index); }

    /**
     * The kind of the new proxy follows the new backend view, not the kind of this proxy.
     */
    @Override
    public final DoubleBufferProxy slice()
        {
        final DoubleBufferBackend bbuf = __double_backend.slice();
        if (bbuf.isDirect()) return new DirectDoubleBufferProxy(bbuf, __deallocator, this);
        return new HeapDoubleBufferProxy(bbuf, __deallocator);
        }

    @Override
    public final DoubleBufferProxy duplicate()
        {
        final DoubleBufferBackend bbuf = __double_backend.duplicate();
        if (bbuf.isDirect()) return new DirectDoubleBufferProxy(bbuf, __deallocator, this);
        return new HeapDoubleBufferProxy(bbuf, __deallocator);
        }

    @Override
    public final DoubleBufferProxy asReadOnlyBuffer()
        {
        final DoubleBufferBackend bbuf = __double_backend.asReadOnlyBuffer();
        if (bbuf.isDirect()) return new DirectDoubleBufferProxy(bbuf, __deallocator, this);
        return new HeapDoubleBufferProxy(bbuf, __deallocator);
        }

    /**
     * Returns this so a chain of guest calls stays on one proxy.
     */
    @Override
    public final DoubleBufferProxy put(final int index, final double value)
        {
        __double_backend.put(index, value);
        return this;
        }

    @Override
    public final DoubleBufferProxy put(final double value)
        {
        __double_backend.put(value);
        return this;
        }

    @Override
    public final DoubleBufferProxy compact()
        {
        __double_backend.compact();
        return this;
        }

    /**
     * convertToGuest turns the host ByteOrder from the backend into the guest's ByteOrder object.
     */
    @Override
    public final ByteOrder order()
        {
        return ByteOrderAccessor.convertToGuest(__double_backend.order());
        }



    }
