package valvirel.host.awt;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Implemented by the guest class library: a guest ImageInputStream as the host image I/O reads it.
 */
public abstract class ImageInputStreamGuestAccessor {

    protected ImageInputStreamGuestAccessor() {
    }

    /**
     * The byte order by its ByteOrder.toString name, since host and guest each have their own
     * ByteOrder class.
     */
    public abstract void setByteOrder(String v);

    public abstract String getByteOrder();

    public abstract int read() throws IOException;

    public abstract int read(byte[] v) throws IOException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public abstract boolean readBoolean() throws IOException;

    public abstract byte readByte() throws IOException;

    public abstract int readUnsignedByte() throws IOException;

    public abstract short readShort() throws IOException;

    public abstract int readUnsignedShort() throws IOException;

    public abstract char readChar() throws IOException;

    public abstract int readInt() throws IOException;

    public abstract long readUnsignedInt() throws IOException;

    public abstract long readLong() throws IOException;

    public abstract float readFloat() throws IOException;

    public abstract double readDouble() throws IOException;

    public abstract String readLine() throws IOException;

    public abstract String readUTF() throws IOException;

    public abstract void readFully(byte[] b, int off, int len) throws IOException;

    public abstract void readFully(byte[] v) throws IOException;

    public abstract void readFully(short[] arg0, int arg1, int arg2) throws IOException;

    public abstract void readFully(char[] arg0, int arg1, int arg2) throws IOException;

    public abstract void readFully(int[] arg0, int arg1, int arg2) throws IOException;

    public abstract void readFully(long[] arg0, int arg1, int arg2) throws IOException;

    public abstract void readFully(float[] arg0, int arg1, int arg2) throws IOException;

    public abstract void readFully(double[] arg0, int arg1, int arg2) throws IOException;

    public abstract long getStreamPosition() throws IOException;

    public abstract int getBitOffset() throws IOException;

    public abstract void setBitOffset(int v) throws IOException;

    public abstract int readBit() throws IOException;

    public abstract long readBits(int v) throws IOException;

    public abstract long length() throws IOException;

    public abstract int skipBytes(int v) throws IOException;

    public abstract long skipBytes(long v) throws IOException;

    public abstract void seek(long v) throws IOException;

    public abstract void mark();

    public abstract void reset() throws IOException;

    public abstract void flushBefore(long v) throws IOException;

    public abstract void flush() throws IOException;

    public abstract long getFlushedPosition();

    public abstract boolean isCached();

    public abstract boolean isCachedMemory();

    public abstract boolean isCachedFile();

    public abstract void close() throws IOException;
}
