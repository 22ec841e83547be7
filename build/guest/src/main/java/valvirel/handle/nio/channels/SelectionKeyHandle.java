/*
 * Intrinsic replacements for SelectionKey.cancel and AbstractSelectionKey.cancel. They first
 * cancel the host backend of a SelectionKeyImpl and then run the key's own cancel.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectionKey;

import valvirel.host.nio.channels.SelectionKeyBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class SelectionKeyHandle {
    @IntrinsicImpl(alias = "java/nio/channels/SelectionKey.cancel()V")
    public static void SelectionKey_cancel(SelectionKey sk) {
        // Only SelectionKeyImpl carries a backend; other keys go straight to their own cancel.
        if (sk instanceof SelectionKeyImpl) {
            SelectionKeyBackend.doCancel(((SelectionKeyImpl) sk).attachedBackend);
        }
        sk.cancel();
    }

    /**
     * Forwards to the SelectionKey variant so both aliases behave the same way.
     */
    @IntrinsicImpl(alias = "java/nio/channels/spi/AbstractSelectionKey.cancel()V")
    public static void AbstractSelectionKey_cancel(AbstractSelectionKey sk) {
        SelectionKey_cancel(sk);
    }
}
