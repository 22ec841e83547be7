/*
 * Implements a Selector whose state lives in a host-side SelectorImplBackend. The Java objects
 * here mostly forward to that backend. register builds a SelectionKeyImpl and has the backend
 * register the channel's own backend against it. The key set and selected set are live views that
 * forward every query to that one selector backend. Each select variant first deregisters
 * cancelled keys, both from AbstractSelector and from the host, and only then polls the backend.
 * Closing deregisters all keys, wakes the selector and closes the backend, and from then on keys()
 * and selectedKeys() throw ClosedSelectorException.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.host.nio.channels.SelectionKeyBackend;
import valvirel.host.nio.channels.SelectorImplBackend;

@Inaccessible
public final class SelectorImpl extends AbstractSelector {

    private static final LogCategory LOG_CATEGORY = LogCategory.NIO;

    /**
     * Host selector, shared with both set views; every query and registration goes through it.
     */
    private final SelectorImplBackend attachedBackend;

    private final KeySet keySet;

    private final SelectedSet selectedSet;

    /**
     * Set only at the end of implCloseSelector; keys() and selectedKeys() test it.
     */
    private boolean closed;

    /**
     * Both sets get the same backend reference, so they reflect host state rather than holding
     * copies of keys.
     */
    public SelectorImpl(final SelectorProvider impl, final SelectorImplBackend backend) {
        super(impl);
        this.attachedBackend = backend;
        keySet = new KeySet();
        keySet.attachedBackend = backend;
        selectedSet = new SelectedSet();
        selectedSet.attachedBackend = backend;
    }

    /**
     * Keys are deregistered while the backend is still open, because cleanKeys calls
     * deregisterInHost on it. The wakeup also runs before close, so a thread blocked in select is
     * released first. Passing false leaves the key set unmodified through its iterator.
     */
    public void implCloseSelector() throws IOException {
        cleanKeys(keySet, false);
        this.wakeup();
        attachedBackend.close();
        closed = true;
    }

    /**
     * Dispatches on the concrete channel class. The new key is passed to the backend, so the host
     * can map its entries back to this key. Any other channel, including null, ends in
     * IllegalSelectorException. A non-null one is first logged, or asserted on if its class is in
     * the valvirel package.
     */
    public SelectionKey register(
            final AbstractSelectableChannel ch, final int ops, final Object att) {
        // The key exists before the backend call so it can be handed to the host. Its backend,
        // selector and channel fields are filled only after dispatch succeeds, so an unsupported
        // channel discards it.
        final SelectionKeyImpl key = new SelectionKeyImpl();
        SelectionKeyBackend backend;

        if (ch instanceof SocketChannelImplJava4Plus) {
            final SocketChannelImplJava4Plus impl = (SocketChannelImplJava4Plus) ch;
            backend = attachedBackend.registerSocket(key, impl.getAttachedBackend(), ops, att);
        } else if (ch instanceof ServerSocketChannelImplJava4Plus) {
            final ServerSocketChannelImplJava4Plus impl = (ServerSocketChannelImplJava4Plus) ch;
            backend = attachedBackend.registerServerSocket(key, impl.getAttachedBackend(), ops,
                    att);
        } else if (ch instanceof DatagramChannelImplJava4Plus) {
            final DatagramChannelImplJava4Plus impl = (DatagramChannelImplJava4Plus) ch;
            backend = attachedBackend.registerDatagram(key, impl.getAttachedBackend(), ops, att);
        } else if (ch instanceof PipeImpl.SourceChannel) {
            final PipeImpl.SourceChannel source = (PipeImpl.SourceChannel) ch;
            backend = attachedBackend.registerPipeSource(key, source.getAttachedBackend(),
                    ops, att);
        } else if (ch instanceof PipeImpl.SinkChannel) {
            final PipeImpl.SinkChannel sink = (PipeImpl.SinkChannel) ch;
            backend = attachedBackend.registerPipeSink(key, sink.getAttachedBackend(), ops, att);
        } else {
            // A null channel skips logging and goes straight to IllegalSelectorException.
            if (ch != null) {
                // we don't expect a valvirel channel instance:
                final String name = ch.getClass().getName();
                if (name.startsWith(ProGuardNames.VALVIREL_PACKAGE)) {
                    VMLog.__assert(false, "not implemented yet");
                } else {
                    VMLog.errorWithTrace(LOG_CATEGORY,
                            "DON'T BELIEVE THIS IS IMPLEMENTED YET, ch=" + ch + ", ch.class=" +
                                    ch.getClass());
                }
            }
            throw new IllegalSelectorException();
        }

        // Only reached by the five supported channel classes; every branch above assigned backend.
        key.attachedBackend = backend;
        key.selector = this;
        key.channel = ch;
        // The attachment is written to the key's field directly through the nested accessor
        // instead of through SelectionKey.attach.
        PrivilegedAccessor.setAttachment(key, att);
        return key;
    }

    /**
     * Returns the live view, not a snapshot; later registrations appear in it.
     */
    public Set<SelectionKey> keys() {
        if (!closed) {
            return keySet;
        }
        throw new ClosedSelectorException();
    }

    public Set<SelectionKey> selectedKeys() {
        if (!closed) {
            return selectedSet;
        }
        throw new ClosedSelectorException();
    }

    @SuppressWarnings("unchecked")
    private void cleanKeys(final Set toRemove, final boolean removeFromIterator) {
        synchronized (toRemove) {
            // An empty set returns without creating an iterator.
            if (toRemove.isEmpty()) {
                return;
            }
            final Iterator iterator = toRemove.iterator();
            while (iterator.hasNext()) {

                SelectionKeyImpl key;
                try {
                    key = (SelectionKeyImpl) iterator.next();
                    super.deregister(key);
                    attachedBackend.deregisterInHost(key.attachedBackend);
                } catch (Throwable t) {
                    VMLog.__assert(false, t);
                    throw new InternalError("Selector error");
                }

                if (removeFromIterator) {
                    iterator.remove();
                }
            }
        }
    }

    public int selectNow() throws IOException {
        // first, remove keys cancelled since last select() from the selector
        cleanKeys(cancelledKeys(), true);
        return attachedBackend.selectNow();
    }

    public int select(final long timeout) throws IOException {
        cleanKeys(cancelledKeys(), true);
        return attachedBackend.select(timeout);
    }

    public int select() throws IOException {
        cleanKeys(cancelledKeys(), true);
        return attachedBackend.select();
    }

    public Selector wakeup() {
        attachedBackend.wakeup();
        return this;
    }

    /**
     * Read-only view of the registered keys. Size, emptiness, hashCode and toString come from the
     * host. contains matches only SelectionKeyImpl instances, and compares their backend handles.
     * clear, remove, add and addAll all throw UnsupportedOperationException.
     */
    static final class KeySet<E> extends AbstractSet {

        @Inaccessible
        SelectorImplBackend attachedBackend;

        @Override
        public int size() {
            return attachedBackend.keySetSize();
        }

        @Override
        public boolean isEmpty() {
            return attachedBackend.keySetIsEmpty();
        }

        @Override
        public boolean contains(final Object o) {
            if (o instanceof SelectionKeyImpl) {
                return attachedBackend.keySetContains(((SelectionKeyImpl) o).attachedBackend);
            }
            return false;
        }

        @Override
        public String toString() {
            return attachedBackend.keySetToString();
        }

        /**
         * @see java.util.AbstractSet#iterator()
         */
        @Override
        public Iterator<E> iterator() {
            // Each call creates a fresh host iterator, so separate iterations do not share a
            // position.
            return new KeySetIterator(attachedBackend);
        }

        /**
         * @see java.util.AbstractSet#hashCode()
         */
        @Override
        public int hashCode() {
            return attachedBackend.keySetHashCode();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException("Attempt to clear selector key set");
        }

        @Override
        public boolean remove(final Object o) {
            throw new UnsupportedOperationException("Attempt to remove a key from selector key " +
                    "set");
        }

        // add() causes an UnsupportedOperationException as well
        @Override
        public boolean add(final Object o) {
            throw new UnsupportedOperationException();
        }

        // addAll() causes an UnsupportedOperationException as well
        @Override
        public boolean addAll(final Collection coll) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Pairs a host iterator handle with the selector backend. next passes both, so the host can
     * return the SelectionKeyImpl it was given at registration.
     */
    static final class KeySetIterator<E> implements Iterator {

        @Inaccessible
        Object attachedBackend;

        @Inaccessible
        SelectorImplBackend __selector_backend;

        @Inaccessible
        KeySetIterator(final SelectorImplBackend backend) {
            __selector_backend = backend;
            attachedBackend = backend.keySetIterator();
        }

        public boolean hasNext() {
            return SelectorImplBackend.keySetIteratorHasNext(attachedBackend);
        }

        @SuppressWarnings("unchecked")
        public E next() {
            return (E) SelectorImplBackend.keySetIteratorNext(__selector_backend, attachedBackend);
        }

        /**
         * Forwards to the host iterator, unlike KeySet.remove, which always throws.
         */
        public void remove() {
            SelectorImplBackend.keySetIteratorRemove(attachedBackend);
        }
    }

    /**
     * View of the selected keys. Unlike KeySet, it lets callers remove keys one at a time or clear
     * them all, which the host performs, while add and addAll throw, as Selector requires of its
     * selected-key set.
     */
    static final class SelectedSet<E> extends AbstractSet {

        @Inaccessible
        SelectorImplBackend attachedBackend;

        @Override
        public int size() {
            return attachedBackend.setSize();
        }

        @Override
        public boolean isEmpty() {
            return attachedBackend.setIsEmpty();
        }

        @Override
        public boolean contains(final Object o) {
            if (o instanceof SelectionKeyImpl) {
                return attachedBackend.setContains(((SelectionKeyImpl) o).attachedBackend);
            }
            return false;
        }

        @Override
        public String toString() {
            return attachedBackend.setToString();
        }

        @Override
        public Iterator<E> iterator() {
            return new SelectedIterator(attachedBackend);
        }

        @Override
        public int hashCode() {
            return attachedBackend.setHashCode();
        }

        @Override
        public void clear() {
            attachedBackend.setClear();
        }

        @Override
        public boolean remove(final Object o) {
            // Objects that are not SelectionKeyImpl cannot be in the host set, so false is
            // returned without a host call.
            if (o instanceof SelectionKeyImpl) {
                return attachedBackend.setRemove(((SelectionKeyImpl) o).attachedBackend);
            }
            return false;
        }

        @Override
        public boolean add(final Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final Collection coll) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Same layout as KeySetIterator, but it walks the host's selected set rather than the key set.
     */
    static final class SelectedIterator<E> implements Iterator {

        @Inaccessible
        Object attachedBackend;

        @Inaccessible
        SelectorImplBackend __selector_backend;

        @Inaccessible
        SelectedIterator(final SelectorImplBackend backend) {
            __selector_backend = backend;
            attachedBackend = backend.setIterator();
        }

        public boolean hasNext() {
            return SelectorImplBackend.iteratorHasNext(attachedBackend);
        }

        @SuppressWarnings("unchecked")
        public E next() {
            return (E) SelectorImplBackend.iteratorNext(__selector_backend, attachedBackend);
        }

        public void remove() {
            SelectorImplBackend.iteratorRemove(attachedBackend);
        }

    }

    /**
     * Sets the package-level attachment field of a key for register.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static void setAttachment(final SelectionKeyImpl key, final Object att) {
            key.attachment = att;
        }

    }

}
