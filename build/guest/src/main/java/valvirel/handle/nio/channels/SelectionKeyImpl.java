/*
 * A SelectionKey whose interest and ready sets live in a SelectionKeyBackend. The channel and
 * selector are plain fields that package code fills in after the no-argument constructor.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;

import valvirel.host.nio.channels.SelectionKeyBackend;

@Inaccessible
public final class SelectionKeyImpl extends AbstractSelectionKey {

    /**
     * All three fields are null until package code sets them, and interestOps and readyOps throw
     * NullPointerException while the backend is unset.
     */
    SelectionKeyBackend attachedBackend;
    SelectableChannel channel;
    Selector selector;

    SelectionKeyImpl() {
    }

    @Override
    public SelectableChannel channel() {
        return channel;
    }

    @Override
    public Selector selector() {
        return selector;
    }

    @Override
    public int interestOps() {
        return attachedBackend.interestOps();
    }

    /**
     * The ops are passed to the backend without being checked here, and the method returns this.
     */
    @Override
    public SelectionKey interestOps(int ops) {
        attachedBackend.interestOps(ops);
        return this;
    }

    @Override
    public int readyOps() {
        return attachedBackend.readyOps();
    }
}
