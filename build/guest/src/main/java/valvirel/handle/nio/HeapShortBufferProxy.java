/*
 * Implements the heap variant of the short buffer proxy by forwarding each operation to the
 * ShortBufferBackend in __short_backend. Operations that derive a view ask the backend for a
 * derived backend and choose the proxy class from that backend's isDirect answer. As a result, a
 * view can come back as a DirectShortBufferProxy even though the receiver is a heap proxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.ShortBufferBackend;

@Inaccessible
class HeapShortBufferProxy extends ShortBufferProxy
{
    HeapShortBufferProxy(ShortBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc)
    {
        super(backend, dealloc);
    }

    @Override
    public final boolean isReadOnly()
    {
        return __short_backend.isReadOnly();
    }


    @Override
    public ShortBufferProxy slice()
    {
        // The derived backend decides the class: a direct backend gets a DirectShortBufferProxy
        // that is also handed this proxy, and a heap backend gets a new HeapShortBufferProxy. Both
        // share this proxy's __deallocator.
        ShortBufferBackend backend = __short_backend.slice();
        if (backend.isDirect())
        {
            return new DirectShortBufferProxy(backend, __deallocator, this);
        }
        else
        {
            return new HeapShortBufferProxy(backend, __deallocator);
        }
    }

    @Override
    public ShortBufferProxy duplicate()
    {
        ShortBufferBackend backend = __short_backend.duplicate();
        if (backend.isDirect())
        {
            return new DirectShortBufferProxy(backend, __deallocator, this);
        }
        else
        {
            return new HeapShortBufferProxy(backend, __deallocator);
        }
    }

    @Override
    public ShortBufferProxy asReadOnlyBuffer()
    {
        // Same class choice as slice, so whether the read-only view is direct depends only on what
        // the backend returns.
        ShortBufferBackend backend = __short_backend.asReadOnlyBuffer();
        if (backend.isDirect())
        {
            return new DirectShortBufferProxy(backend, __deallocator, this);
        }
        else
        {
            return new HeapShortBufferProxy(backend, __deallocator);
        }
    }

    @Override
    public short get()
    {
        return __short_backend.get();
    }

    @Override
    public ShortBufferProxy put(short value)
    {
        __short_backend.put(value);
        return this;
    }

    @Override
    public short get(int index)
    {
        return __short_backend.get(index);
    }

    @Override
    public ShortBufferProxy put(int index, short value)
    {
        __short_backend.put(index, value);
        return this;
    }

    @Override
    public ShortBufferProxy compact()
    {
        __short_backend.compact();
        return this;
    }

    @Override
    public boolean isDirect()
    {
        return __short_backend.isDirect();
    }

    @Override
    public ByteOrder order()
    {
        // The backend reports a host ByteOrder, which is converted to the guest's ByteOrder object
        // before it reaches guest code.
        return ByteOrderAccessor.convertToGuest(__short_backend.order());
    }
}
