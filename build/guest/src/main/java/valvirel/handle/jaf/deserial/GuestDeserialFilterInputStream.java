package valvirel.handle.jaf.deserial;

import sylara.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;

/**
 * Filter input stream that checks on each read whether an object deserialization is active and if so increments
 * the total bytes read. This count is then used to detect when the maximum number of bytes read is reached.
 */
@Inaccessible
public class GuestDeserialFilterInputStream extends FilterInputStream {
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;
    private final DeserialBackend deserialBackend;
    long totalBytesRead;
    long mark;
    /**
     * Set once the backend reports the max-bytes action as handled, so it is not applied again.
     */
    boolean dosLogMessageLogged = false;

    /**
     * Creates a <code>FilterInputStream</code>
     * by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as to
     * remember it for later use.
     *
     * @param in    the underlying input stream, or <code>null</code> if
     *              this instance is to be created without an underlying stream.
     * @param backend the deserialization backend queried for active deserialization
     */
    public GuestDeserialFilterInputStream(InputStream in, DeserialBackend backend) {
        super(in);
        this.deserialBackend = backend;
        this.totalBytesRead = 0;
        // -1 marks that no mark has been recorded yet.
        this.mark = -1;
    }

    @Override
    public int read() throws IOException {
        int byteValue = super.read();
        // Bytes count only while a deserialization is active. Reads outside one pass through
        // without changing the total.
        if (deserialBackend.isObjectDeserializationActive()) {
            if (byteValue != -1) {
                totalBytesRead++;
                checkMaxBytesRead();
            }
            else if (IS_DEBUG){
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return byteValue;
    }

    /**
     * FilterInputStream.read(byte[]) delegates to this overload, so single-array reads are counted
     * here too.
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int newBytesRead = super.read(buf, offset, length);
        if (deserialBackend.isObjectDeserializationActive()) {
            // EOF (-1) adds nothing. Adding it would lower the total.
            if (newBytesRead != -1) {
                totalBytesRead += newBytesRead;
                checkMaxBytesRead();
            }
            else if (IS_DEBUG){
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return newBytesRead;
    }

    @Override
    public void close() throws IOException {
        if (IS_DEBUG){
            VMLog.debug(LOG_CATEGORY,"Closed stream. Total Bytes Read: " + totalBytesRead);
        }
        super.close();
    }

    /**
     * Calls the wrapped stream directly and counts the bytes actually skipped, not the number
     * requested.
     */
    @Override
    public long skip(long n) throws IOException {
        long result = this.in.skip(n);
        if (deserialBackend.isObjectDeserializationActive()) {
            totalBytesRead += result;
            checkMaxBytesRead();
        }
        return result;
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.in.mark(readlimit);
        // The count is recorded on every mark, so a later reset rewinds to the count at this mark.
        mark = totalBytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        this.in.reset();
        // Rewinds the count with the stream, so re-read bytes are not counted twice.
        if (deserialBackend.isObjectDeserializationActive() && mark != -1) {
            totalBytesRead = mark;
        }
    }

    /**
     * Below the limit this returns at once. Past it, the backend action repeats on every counted
     * read until it returns true once.
     */
    void checkMaxBytesRead() {
        if (!DeserialAccessController.hasMaximumBytesReadReached(totalBytesRead)) {return;}
        if (!dosLogMessageLogged) {
            boolean result = deserialBackend.logAndApplyActionForMaxBytesRead(totalBytesRead);
            if (result) {
                dosLogMessageLogged = true;
            }
        }
    }

}
