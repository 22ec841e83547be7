package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

import valvirel.host.awt.ImageInputStreamGuestAccessor;

/**
 * A guest ImageInputStream as the host image I/O reads it: every call goes to the guest stream,
 * and the byte order passes by its name.
 */
@Inaccessible
public final class ImageInputStreamGuestAccessorImpl extends ImageInputStreamGuestAccessor {
	private final ImageInputStream s;

	ImageInputStreamGuestAccessorImpl(final ImageInputStream s) {
		this.s = s;
	}

	@Override public void setByteOrder(String v) {
		s.setByteOrder(ByteOrder.BIG_ENDIAN.toString().equals(v) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}
	@Override public String getByteOrder() { return s.getByteOrder().toString(); }
	@Override public int read() throws IOException { return s.read(); }
	@Override public int read(byte[] v) throws IOException { return s.read(v); }
	@Override public int read(byte[] b, int off, int len) throws IOException { return s.read(b, off, len); }
	@Override public boolean readBoolean() throws IOException { return s.readBoolean(); }
	@Override public byte readByte() throws IOException { return s.readByte(); }
	@Override public int readUnsignedByte() throws IOException { return s.readUnsignedByte(); }
	@Override public short readShort() throws IOException { return s.readShort(); }
	@Override public int readUnsignedShort() throws IOException { return s.readUnsignedShort(); }
	@Override public char readChar() throws IOException { return s.readChar(); }
	@Override public int readInt() throws IOException { return s.readInt(); }
	@Override public long readUnsignedInt() throws IOException { return s.readUnsignedInt(); }
	@Override public long readLong() throws IOException { return s.readLong(); }
	@Override public float readFloat() throws IOException { return s.readFloat(); }
	@Override public double readDouble() throws IOException { return s.readDouble(); }
	@Override public String readLine() throws IOException { return s.readLine(); }
	@Override public String readUTF() throws IOException { return s.readUTF(); }
	@Override public void readFully(byte[] b, int off, int len) throws IOException { s.readFully(b, off, len); }
	@Override public void readFully(byte[] v) throws IOException { s.readFully(v); }
	@Override public void readFully(short[] arg0, int arg1, int arg2) throws IOException { s.readFully(arg0, arg1, arg2); }
	@Override public void readFully(char[] arg0, int arg1, int arg2) throws IOException { s.readFully(arg0, arg1, arg2); }
	@Override public void readFully(int[] arg0, int arg1, int arg2) throws IOException { s.readFully(arg0, arg1, arg2); }
	@Override public void readFully(long[] arg0, int arg1, int arg2) throws IOException { s.readFully(arg0, arg1, arg2); }
	@Override public void readFully(float[] arg0, int arg1, int arg2) throws IOException { s.readFully(arg0, arg1, arg2); }
	@Override public void readFully(double[] arg0, int arg1, int arg2) throws IOException { s.readFully(arg0, arg1, arg2); }
	@Override public long getStreamPosition() throws IOException { return s.getStreamPosition(); }
	@Override public int getBitOffset() throws IOException { return s.getBitOffset(); }
	@Override public void setBitOffset(int v) throws IOException { s.setBitOffset(v); }
	@Override public int readBit() throws IOException { return s.readBit(); }
	@Override public long readBits(int v) throws IOException { return s.readBits(v); }
	@Override public long length() throws IOException { return s.length(); }
	@Override public int skipBytes(int v) throws IOException { return s.skipBytes(v); }
	@Override public long skipBytes(long v) throws IOException { return s.skipBytes(v); }
	@Override public void seek(long v) throws IOException { s.seek(v); }
	@Override public void mark() { s.mark(); }
	@Override public void reset() throws IOException { s.reset(); }
	@Override public void flushBefore(long v) throws IOException { s.flushBefore(v); }
	@Override public void flush() throws IOException { s.flush(); }
	@Override public long getFlushedPosition() { return s.getFlushedPosition(); }
	@Override public boolean isCached() { return s.isCached(); }
	@Override public boolean isCachedMemory() { return s.isCachedMemory(); }
	@Override public boolean isCachedFile() { return s.isCachedFile(); }
	@Override public void close() throws IOException { s.close(); }
}
