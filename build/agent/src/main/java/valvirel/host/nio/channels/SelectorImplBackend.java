/*
 * Bridges a guest-side selector onto a host NIO selector. Each register method registers one host
 * channel with the host selector and records the host key against the guest key object it is
 * given. The select methods delegate to the host selector and then drop mappings of keys that are
 * invalid and no longer in either host set. The selected-set and key-set methods act directly on
 * the host sets. Their static iterator helpers translate each host key back into its guest key, so
 * every key a host iterator can return must still have a mapping.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.VMLog;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.util.SocketUtils;

@Inaccessible
public final class SelectorImplBackend
{
    private AbstractSelector hostSelector;

    /**
     * Views of the host selector's selected-key set and key set, taken once in openSelector; every
     * set and iterator method below works on these two views.
     */
    private Set hostSelectedSet;
    private Set hostKeySet;

    /**
     * Per-selector receive state: the thread is flagged as receiving while it blocks in
     * selectImpl, and hasData is set once a select reports ready keys.
     */
    private final SocketUtils socketUtils = new SocketUtils();

    /**
     * Host key to guest key object (the primeKey given at registration); entries leave only
     * through deregisterInHost or purgeInvalidKeys, and the iterator helpers fail with
     * InternalError when an entry is absent.
     */
    private ConcurrentHashMap<SelectionKey, Object> hostToGuestKeys = new ConcurrentHashMap<SelectionKey, Object>();

    /**
     * Opens a host selector from the default provider and fills in the selector and set fields;
     * the other methods rely on these fields, so instances are created here.
     */
    public static SelectorImplBackend openSelector(
        Object selProvider)
        throws IOException
    {
        final AbstractSelector selector = SelectorProvider.provider().openSelector();
        final SelectorImplBackend backend = new SelectorImplBackend();

        backend.hostSelector = selector;

        backend.hostSelectedSet = selector.selectedKeys();
        backend.hostKeySet = selector.keys();

        return backend;
    }

    public void close() throws IOException
    {
        hostSelector.close();
    }

    public void deregisterInHost(SelectionKeyBackend backend)
    {
        final SelectionKey hostKey = backend.hostKey;
        // A cancelled key stays in the host key set until the next selection operation, so its
        // mapping is kept while the key is still in either set and purgeInvalidKeys drops it later.
        hostKey.cancel();

        // If the key is still in either host set, its mapping stays, because an iterator over that
        // set can still return the key.
        if (!isInHostKeySets(hostKey))
            hostToGuestKeys.remove(hostKey);
    }

    /**
     * Registers the socket's host channel with ops and attachment, then maps the resulting host
     * key to primeKey; registering a channel already registered here returns the same host key, so
     * putIfAbsent finds the earlier entry and the call ends in InternalError.
     */
    public SelectionKeyBackend registerSocket(
        Object primeKey, SocketChannelBackend backend, int ops, Object att)
    {
        try {
            final SelectionKey key = backend.channel.register(hostSelector, ops, att);


            final SelectionKeyBackend backendKey = new SelectionKeyBackend();
            backendKey.hostKey = key;

            final Object prev = hostToGuestKeys.putIfAbsent(key, primeKey);

            if (prev != null) {
                VMLog.__assert(false, "prev mapping exists");
                throw new InternalError("Selector error");
            }

            return backendKey;

        } catch (ClosedChannelException e) {
            // ClosedChannelException from register leaves through ThrowableUtils, so this method
            // declares no checked exception.
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    /**
     * Same registration and mapping as registerSocket, for a server socket channel.
     */
    public SelectionKeyBackend registerServerSocket(
            Object primeKey, ServerSocketChannelBackend backend, int ops, Object att)
    {
        try {
            final SelectionKey key = backend.channel.register(hostSelector, ops, att);

            final SelectionKeyBackend backendKey = new SelectionKeyBackend();
            backendKey.hostKey = key;

            final Object prev = hostToGuestKeys.putIfAbsent(key, primeKey);

            if (prev != null) {
                VMLog.__assert(false, "prev mapping exists");
                throw new InternalError("Selector error");
            }

            return backendKey;

        } catch (ClosedChannelException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    /**
     * Same registration and mapping as registerSocket, for a datagram channel.
     */
    public SelectionKeyBackend registerDatagram(
            Object primeKey, DatagramChannelBackend backend, int ops, Object att)
    {
        try {
            final SelectionKey key = backend.channel.register(hostSelector, ops, att);

            final SelectionKeyBackend backendKey = new SelectionKeyBackend();
            backendKey.hostKey = key;

            final Object prev = hostToGuestKeys.putIfAbsent(key, primeKey);

            if (prev != null) {
                VMLog.__assert(false, "prev mapping exists");
                throw new InternalError("Selector error");
            }

            return backendKey;

        } catch (ClosedChannelException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    /**
     * Same registration and mapping as registerSocket, using the pipe's source end as the host
     * channel.
     */
    public SelectionKeyBackend registerPipeSource(
        Object primeKey, PipeBackend backend, int ops, Object att)
    {
        try {
            final SelectionKey key = backend.source().register(hostSelector, ops, att);

            final SelectionKeyBackend backendKey = new SelectionKeyBackend();
            backendKey.hostKey = key;

            final Object prev = hostToGuestKeys.putIfAbsent(key, primeKey);

            if (prev != null) {
                VMLog.__assert(false, "prev mapping exists");
                throw new InternalError("Selector error");
            }

            return backendKey;

        } catch (ClosedChannelException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    /**
     * Same registration and mapping as registerSocket, using the pipe's sink end as the host
     * channel.
     */
    public SelectionKeyBackend registerPipeSink(
        Object primeKey, PipeBackend backend, int ops, Object att)
    {
        try {
            final SelectionKey key = backend.sink().register(hostSelector, ops, att);

            final SelectionKeyBackend backendKey = new SelectionKeyBackend();
            backendKey.hostKey = key;

            final Object prev = hostToGuestKeys.putIfAbsent(key, primeKey);

            if (prev != null) {
                VMLog.__assert(false, "prev mapping exists");
                throw new InternalError("Selector error");
            }

            return backendKey;

        } catch (ClosedChannelException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    /**
     * Drops mappings of keys that are no longer valid and are in neither
     * the selected set nor the key set of the host selector, so the map
     * does not grow indefinitely.
     */
    private void purgeInvalidKeys()
    {
        if (hostToGuestKeys.size() == 0) return;

        Iterator<SelectionKey> iterator = hostToGuestKeys.keySet().iterator();

        while(iterator.hasNext())
        {
            SelectionKey key = iterator.next();

            // Both tests are needed: a cancelled key is invalid at once but stays in the key set
            // until the next selection, so its mapping is dropped only after a later select has
            // removed it.
            if (!key.isValid() && !isInHostKeySets(key))
            {
                // Removing through the ConcurrentHashMap key-set view deletes the mapping, and
                // this iteration does not throw ConcurrentModificationException when other threads
                // change the map.
                iterator.remove();
            }
        }

    }

    /**
     * Whether the key is in the selected set or the key set of the host selector, where a set
     * iterator can still return it and so its guest mapping must be kept.
     */
    private boolean isInHostKeySets(SelectionKey key)
    {
        return hostSelectedSet.contains(key) || hostKeySet.contains(key);
    }
    
    // java.nio.channels.Selector

    public synchronized int selectNow() throws IOException
    {
        int selectableKeys = hostSelector.selectNow();
        purgeInvalidKeys();
        return selectableKeys;
    }

    public synchronized int select(long timeout) throws IOException
    {
        // Passes timeout to the host select(long), where 0 means block until a key is ready or
        // wakeup is called.
        int selectableKeys = selectImpl(timeout);
        purgeInvalidKeys();
        return selectableKeys;
    }

    public synchronized int select() throws IOException
    {
        int selectableKeys = selectImpl(0);
        purgeInvalidKeys();
        return selectableKeys;
    }

    /**
     * Flags the current thread as receiving for the length of the blocking host select and clears
     * the flag in finally, even when select throws; a nonzero result sets hasData, and nothing
     * here resets it.
     */
    private int selectImpl(long timeout) throws IOException
    {
        final Thread ct = Thread.currentThread();

        try {
            socketUtils.setReceiving(ct, true);
            final int ret = hostSelector.select(timeout);
            if (ret != 0)
                socketUtils.hasData = true;
            return ret;

        } finally {
            socketUtils.setReceiving(ct, false);
        }
    }

    /**
     * Not synchronized: a select in progress holds this object's monitor, so a synchronized wakeup
     * would wait for the very select it is meant to end.
     */
    public void wakeup()
    {
        hostSelector.wakeup();
    }

    // Selection Set

    public int setSize()
    {
        // The selection-set methods pass host keys straight to the host selected set, with no
        // guest-key translation.
        return hostSelectedSet.size();
    }

    public boolean setIsEmpty()
    {
        return hostSelectedSet.isEmpty();
    }

    public boolean setContains(SelectionKeyBackend backend)
    {
        return hostSelectedSet.contains(backend.hostKey);
    }

    public String setToString()
    {
        return hostSelectedSet.toString();
    }

    /**
     * Returns the raw host iterator as an Object; callers advance it with iteratorNext so that
     * guest keys are produced.
     */
    public Object setIterator()
    {
        return hostSelectedSet.iterator();
    }

    public int setHashCode()
    {
        return hostSelectedSet.hashCode();
    }

    public void setClear()
    {
        // Clearing removes keys only from the selected set; their mappings remain while the keys
        // are still in the key set.
        hostSelectedSet.clear();
    }

    public boolean setRemove(SelectionKeyBackend backend)
    {
        return hostSelectedSet.remove(backend.hostKey);
    }

    // Iterator

    public static boolean iteratorHasNext(
        Object rawIterator)
    {
        return ((Iterator) rawIterator).hasNext();
    }

    /**
     * Advances the host iterator and returns the guest key mapped to that host key; a key whose
     * mapping is already gone triggers the assertion and then an InternalError.
     */
    public static Object iteratorNext(
        SelectorImplBackend backend,
        Object rawIterator)
    {
        final SelectionKey key = (SelectionKey) ((Iterator) rawIterator).next();
        final Object guestKey = backend.hostToGuestKeys.get(key);

        if (guestKey != null) {
            return guestKey;
        }

        VMLog.__assert(false, "no guest key for=" + key);
        throw new InternalError("Selector error");
    }

    public static void iteratorRemove(
        Object rawIterator)
    {
        ((Iterator) rawIterator).remove();
    }

    // Key Set

    public int keySetSize()
    {
        return hostKeySet.size();
    }

    public boolean keySetIsEmpty()
    {
        return hostKeySet.isEmpty();
    }

    public boolean keySetContains(
        SelectionKeyBackend backend)
    {
        return hostKeySet.contains(backend.hostKey);
    }
    
    public String keySetToString()
    {
        return hostKeySet.toString();
    }
    
    /**
     * The key-set iterator is likewise returned raw and is meant to be advanced through
     * keySetIteratorNext.
     */
    public Object keySetIterator()
    {
        return hostKeySet.iterator();
    }
    
    public int keySetHashCode()
    {
        return hostKeySet.hashCode();
    }

    // keySet Iterator

    public static boolean keySetIteratorHasNext(
        Object rawIterator)
    {
        return ((Iterator) rawIterator).hasNext();
    }

    /**
     * Same host-to-guest translation as iteratorNext, applied to an iterator over the host key
     * set.
     */
    public static Object keySetIteratorNext(
        SelectorImplBackend backend,
        Object rawIterator)
    {
        final SelectionKey key = (SelectionKey) ((Iterator) rawIterator).next();
        final Object guestKey = backend.hostToGuestKeys.get(key);

        if (guestKey != null) {
            return guestKey;
        }

        VMLog.__assert(false, "no guest key for=" + key);
        throw new InternalError("Selector error");
    }

    public static void keySetIteratorRemove(
        Object rawIterator)
    {
        ((Iterator) rawIterator).remove();
    }

    /**
     * Exposes the receiving flag and hasData state that selectImpl updates.
     */
    public SocketUtils getSocketUtils()
    {
        return socketUtils;
    }

    public AbstractSelector getHostSelector()
    {
        return hostSelector;
    }
}
