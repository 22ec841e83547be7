/*
 * Holds the proxy state behind a direct char buffer, extending the heap proxy. It adds the
 * backend's native address and capacity, the guest attachment of the parent buffer, and a Cleaner.
 * The hooks class reads these values through the accessors.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.host.nio.CharBufferBackend;

import sun.misc.Cleaner;

@Inaccessible
final class DirectCharBufferProxy
    extends HeapCharBufferProxy
{
    private final Object viewedBuffer;
    private final Cleaner cleaner;

    DirectCharBufferProxy(final CharBufferBackend backend, final DirectByteBufferProxy.Deallocator dealloc, final Object parentBuffer)
    {
        super(backend, dealloc);
        viewedBuffer = BufferProxy.getGuestAttachment(parentBuffer);
        address = backend.getNativeAddress();
        capacity = backend.capacity();
        // A null dealloc means this proxy frees the backend itself: the new Deallocator runs
        // through the Cleaner once the proxy becomes unreachable. Otherwise the given deallocator
        // goes to the superclass and a no-op cleaner is kept.
        if (dealloc == null)
        {
            __deallocator = new DirectByteBufferProxy.Deallocator(backend);
            cleaner = Cleaner.create(this, __deallocator);
        }
        else
        {
            cleaner = DirectByteBufferProxy.getNopCleaner();
        }
    }

    public long address()
    {
        return DirectByteBufferProxy.getGuestAddress(this);
    }

    public final Object viewedBuffer()
    {
        return viewedBuffer;
    }

    public final Cleaner cleaner()
    {
        return cleaner;
    }
}
