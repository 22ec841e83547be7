package valvirel.host.awt;

import java.io.IOException;

/**
 * Implemented by the guest class library: a guest ImageOutputStream as the host image I/O writes it.
 */
public abstract class ImageOutputStreamGuestAccessor extends ImageInputStreamGuestAccessor {

    protected ImageOutputStreamGuestAccessor() {
    }

    public abstract void write(int v) throws IOException;

    public abstract void write(byte[] v) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;

    public abstract void writeBoolean(boolean v) throws IOException;

    public abstract void writeByte(int v) throws IOException;

    public abstract void writeShort(int v) throws IOException;

    public abstract void writeChar(int v) throws IOException;

    public abstract void writeInt(int v) throws IOException;

    public abstract void writeLong(long v) throws IOException;

    public abstract void writeFloat(float v) throws IOException;

    public abstract void writeDouble(double v) throws IOException;

    public abstract void writeBytes(String v) throws IOException;

    public abstract void writeChars(String v) throws IOException;

    public abstract void writeUTF(String v) throws IOException;

    public abstract void writeShorts(short[] arg0, int arg1, int arg2) throws IOException;

    public abstract void writeChars(char[] arg0, int arg1, int arg2) throws IOException;

    public abstract void writeInts(int[] arg0, int arg1, int arg2) throws IOException;

    public abstract void writeLongs(long[] arg0, int arg1, int arg2) throws IOException;

    public abstract void writeFloats(float[] arg0, int arg1, int arg2) throws IOException;

    public abstract void writeDoubles(double[] arg0, int arg1, int arg2) throws IOException;

    public abstract void writeBit(int v) throws IOException;

    public abstract void writeBits(long arg0, int arg1) throws IOException;

    public abstract void flushBefore(long v) throws IOException;
}
