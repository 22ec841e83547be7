package valvirel.core.deserial;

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
 * Counts the bytes read while object deserialization is active and lets the
 * backend act once the maximum number of bytes has been reached.
 */
@Inaccessible
public class DeserialFilterInputStream extends FilterInputStream {

    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;

    private final DeserialBackend deserialBackend;
    long totalBytesRead;
    long mark;
    boolean dosLogMessageLogged = false;

    public DeserialFilterInputStream(InputStream in, DeserialBackend backend) {
        super(in);
        deserialBackend = backend;
        totalBytesRead = 0;
        // -1 means no mark was recorded yet.
        mark = -1;
    }

    /**
     * Single byte read from the stream, the byte is counted.
     *
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        int byteValue = super.read();
        // Bytes are counted only while object deserialization is active; other reads pass through
        // uncounted.
        if (deserialBackend.isObjectDeserializationActive()) {
            if (byteValue != -1) {
                totalBytesRead++;
                checkMaxBytesRead();
            }
            else if (IS_DEBUG) {
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return byteValue;
    }

    /**
     * Multiple bytes read from the stream, the bytes are counted.
     *
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        int newBytesRead = super.read(buf, offset, length);
        if (deserialBackend.isObjectDeserializationActive()) {
            if (newBytesRead != -1) {
                // A zero-length read adds nothing.
                totalBytesRead += newBytesRead;
                checkMaxBytesRead();
            }
            else if (IS_DEBUG) {
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return newBytesRead;
    }

    /**
     * Closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Closed stream. Total Bytes Read: " + totalBytesRead);
        }

        // Continue with closing the stream.
        super.close();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are consumed from the stream, so they count toward the limit like read
        // bytes.
        long result = in.skip(n);
        if (deserialBackend.isObjectDeserializationActive()) {
            totalBytesRead += result;
            checkMaxBytesRead();
        }
        return result;
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        // The byte total is remembered on every mark so that reset can roll the count back to it.
        mark = totalBytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {

        in.reset();
        if (deserialBackend.isObjectDeserializationActive() && mark != -1) {
            // Rewinding the count stops bytes that are read again after reset from being counted
            // twice.
            totalBytesRead = mark;
        }
    }

    void checkMaxBytesRead() {
        if (!DeserialAccessController.hasMaximumBytesReadReached(totalBytesRead))
            return;

        // Once the backend reports it has acted, later reads past the limit do nothing more. Until
        // then every counted read asks it again.
        if (!dosLogMessageLogged) {
            if (deserialBackend.logAndApplyActionForMaxBytesRead(totalBytesRead)) {
                dosLogMessageLogged = true;
            }
        }
    }
}
