/*
 * Wraps a stream so that bytes read before restore() are recorded, and after it those bytes are
 * replayed before reading continues from the source. A non-null save means recording mode. restore
 * turns the recorded bytes into the restore buffer and drops save, after which every read path
 * drains that buffer before reading from the source. Mark and reset are not supported.
 */
package valvirel.core.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;

public final class CachedInputStream extends InputStream {

    private final BuiltInSelfTest bist;
    private final InputStream source;
    /**
     * Non-null only while recording; isRestored depends on it becoming null.
     */
    private ByteArrayOutputStream save;
    private ByteArrayInputStream restore;

    private boolean isRestored() {
        return save == null;
    }

    public CachedInputStream(BuiltInSelfTest test, InputStream stream) {
        this.bist = test;
        this.source = stream;
        this.save = new ByteArrayOutputStream();
    }

    /**
     * Only the first call has an effect, so bytes read after restoring are not recorded for a
     * second replay.
     */
    public void restore() {
        if (!isRestored()) {
            this.restore = new ByteArrayInputStream(save.toByteArray());
            this.save = null;
        }
    }

    @Override
    public int read() throws IOException {
        if (!isRestored()) {
            return readSave();
        } else {
            return readRestore();
        }
    }

    private int readRestore() throws IOException {
        if (restore.available() > 0) {
            return restore.read();
        }

        return source.read();
    }

    private int readSave() throws IOException {
        int val = source.read();
        // End of stream (-1) is not recorded.
        if (val != -1) {
            save.write(val);
        }
        return val;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int off, int length) throws IOException {
        if (!isRestored()) {
            return readSave(buffer, off, length);
        } else {
            return readRestore(buffer, off, length);
        }
    }

    private int readRestore(byte[] buffer, int off, int length) throws IOException {
        // While replay bytes remain, the read is served only from them and may return fewer than
        // length bytes; the source is read only once they are used up.
        if (restore.available() > 0) {
            return restore.read(buffer, off, length);
        }

        return source.read(buffer, off, length);
    }

    private int readSave(byte[] buffer, int off, int length) throws IOException {
        int len = source.read(buffer, off, length);
        // Only positive counts are recorded; -1 and 0 copy nothing.
        if (len > 0) {
            save.write(buffer, off, len);
        }
        return len;
    }

    @Override
    public long skip(long skip) throws IOException {
        // Skips by reading single bytes, so skipped bytes are still saved in recording mode.
        // Returns the number actually skipped, for example 3 when asked for 5 with 3 bytes left.
        long copy = skip;
        while (copy > 0) {
            int val = read();
            if (val == -1) {
                break;
            }
            copy -= 1;
        }
        return skip - copy;
    }

    @Override
    public int available() throws IOException {
        if (!isRestored()) {
            return availableSave();
        } else {
            return availableRestore();
        }
    }

    private int availableRestore() throws IOException {
        // Sum of the unread replay bytes and the source's own estimate.
        return restore.available() + source.available();
    }

    private int availableSave() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        // Closes only the source; the recorded bytes stay in memory.
        source.close();
    }

    @Override
    public void mark(int limit) {
        // Passes the message to the self-test object and otherwise ignores the mark.
        bist.failIfEnabled("marking support required");
    }

    @Override
    public void reset() throws IOException {
        bist.failIfEnabled("marking support required");
        // Throws whatever the self-test call does.
        throw new IOException("marking is not supported");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

}
