/*
 * A heap variant of CharBufferProxy that forwards each operation to the host CharBufferBackend
 * from getCharBackend() and re-wraps derived views in new proxies. Every view receives this
 * proxy's deallocator. If the backend reports the new view as direct, it becomes a
 * DirectCharBufferProxy that is also handed this proxy; otherwise it becomes another
 * HeapCharBufferProxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.CharBufferBackend;

@Inaccessible
class HeapCharBufferProxy
    extends CharBufferProxy
    {
    HeapCharBufferProxy(final CharBufferBackend delegate, final DirectByteBufferProxy.Deallocator dealloc) { super(delegate, dealloc); }

    @Override
    public final boolean isReadOnly() { return getCharBackend().isReadOnly(); }

    @Override
    public final boolean isDirect() { return getCharBackend().isDirect(); }

    @Override
    public final char get() { return getCharBackend().get(); }

    @Override
    public final char get(final int index) { return getCharBackend().get(index); }

    /**
     * The kind of the new proxy follows the backend's isDirect answer for the new view, not the
     * kind of this proxy.
     */
    @Override
    public final CharBufferProxy slice()
        {
        final CharBufferBackend bbuf = getCharBackend().slice();
        if (bbuf.isDirect()) return new DirectCharBufferProxy(bbuf, __deallocator, this);
        return new HeapCharBufferProxy(bbuf, __deallocator);
        }

    @Override
    public final CharBufferProxy duplicate()
        {
        final CharBufferBackend bbuf = getCharBackend().duplicate();
        if (bbuf.isDirect()) return new DirectCharBufferProxy(bbuf, __deallocator, this);
        return new HeapCharBufferProxy(bbuf, __deallocator);
        }

    @Override
    public final CharBufferProxy asReadOnlyBuffer()
        {
        final CharBufferBackend bbuf = getCharBackend().asReadOnlyBuffer();
        if (bbuf.isDirect()) return new DirectCharBufferProxy(bbuf, __deallocator, this);
        return new HeapCharBufferProxy(bbuf, __deallocator);
        }

    /**
     * Mutators return this, so a chain of guest calls stays on the same proxy.
     */
    @Override
    public final CharBufferProxy put(final int index, final char value)
        {
        getCharBackend().put(index, value);
        return this;
        }

    @Override
    public final CharBufferProxy put(final char value)
        {
        getCharBackend().put(value);
        return this;
        }

    @Override
    public final CharBufferProxy compact()
        {
        getCharBackend().compact();
        return this;
        }

    @Override
    public final CharBufferProxy subSequence(final int start, final int end)
        {
        final CharBufferBackend bbuf = getCharBackend().subSequence(start, end);
        if (bbuf.isDirect()) return new DirectCharBufferProxy(bbuf, __deallocator, this);
        return new HeapCharBufferProxy(bbuf, __deallocator);
        }

    /**
     * The backend yields a host ByteOrder; convertToGuest maps it to the guest's ByteOrder so the
     * hook can hand it back to guest code.
     */
    @Override
    public final ByteOrder order()
        {
        return ByteOrderAccessor.convertToGuest(getCharBackend().order());
        }



    }
