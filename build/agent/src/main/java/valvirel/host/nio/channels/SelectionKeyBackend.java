/*
 * Wraps a host SelectionKey and forwards validity, cancellation and interest and ready operation
 * queries to it.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.SelectionKey;

import valvirel.core.config.VMLog;

@Inaccessible
public final class SelectionKeyBackend {

    /**
     * Has no initializer and no constructor sets it, so every method throws NullPointerException
     * until it is assigned.
     */
    SelectionKey hostKey;
    Object primeKey;

    boolean isValid(){
        return this.hostKey.isValid();
    }

    void cancel() {
        this.hostKey.cancel();
    }

    public int interestOps() {
        return this.hostKey.interestOps();
    }

    public void interestOps(int ops) {
        this.hostKey.interestOps(ops);
    }

    public int readyOps() {
        return this.hostKey.readyOps();
    }

    /**
     * Takes an untyped key and cancels its host key only when it is a SelectionKeyBackend;
     * anything else, null included, is reported through VMLog.__assert and nothing is cancelled.
     */
    public static void doCancel(Object key){
        if (key instanceof SelectionKeyBackend) {
            ((SelectionKeyBackend)key).hostKey.cancel();
        } else {
            VMLog.__assert(false,
                    "should not happen, key="+key + ", key.class="+(key == null ? "null" : key.getClass()));
        }
    }

}
