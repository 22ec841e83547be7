/*
 * Implements ImageInputStream for ImageIO by forwarding each call to a guest-side accessor, so
 * host readers decode bytes that the guest stream supplies. Nearly every method is a direct
 * pass-through, and exceptions come straight from the guest side. Two places translate. Byte order
 * crosses the boundary as its name string and is mapped back to a ByteOrder constant. readBytes
 * fills an IIOByteBuffer on the host side from a plain read. Position, mark, flush and cache state
 * all live in the guest stream.
 */
package valvirel.host.awt;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageInputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

/**
 * Host ImageInputStream class that redirects calls to
 * guest image stream interface
 */
@KeepClass
public class ImageInputStreamHostAccessor implements ImageInputStream {
    /**
     * This class's only state; every call ends in this object.
     */
    private final ImageInputStreamGuestAccessor accessor;

    ImageInputStreamHostAccessor(final ImageInputStreamGuestAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    @KeepClassMember
    public void setByteOrder(final ByteOrder order) {
        // ByteOrder.toString yields BIG_ENDIAN or LITTLE_ENDIAN, and getByteOrder matches on those
        // same names; null is passed unchanged.
        accessor.setByteOrder(order != null ? order.toString() : null);
    }

    @Override
    @KeepClassMember
    public ByteOrder getByteOrder() {
        // A null answer comes back as null. Any other name that is neither constant makes the AWT
        // self test fail when enabled, and otherwise falls back to big-endian, the
        // ImageInputStream default.
        final String order = accessor.getByteOrder();
        if (order == null) {
            return null;
        }
        if (ByteOrder.LITTLE_ENDIAN.toString().equals(order)) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        else if (ByteOrder.BIG_ENDIAN.toString().equals(order)) {
            return ByteOrder.BIG_ENDIAN;
        }
        else {
            BuiltInSelfTest.AWT.failIfEnabled("Invalid byte order");
            return ByteOrder.BIG_ENDIAN;
        }
    }

    @Override
    @KeepClassMember
    public int read() throws IOException {
        // The guest's result is returned unchanged, and neither the read overloads nor the typed
        // readers below check offsets or lengths on this side.
        return accessor.read();
    }

    @Override
    @KeepClassMember
    public int read(final byte[] buffer) throws IOException {
        return accessor.read(buffer);
    }

    @Override
    @KeepClassMember
    public int read(
        final byte[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        return accessor.read(buffer, off, len);
    }

    /**
     * The IIOByteBuffer is not handed to the guest side, so readBytes
     * is implemented on the host side (including argument checks)
     */
    @Override
    @KeepClassMember
    public void readBytes(final IIOByteBuffer buf, int len)
        throws IOException
    {
        // These checks run before allocation, so a negative len never reaches new byte[].
        if (len < 0) {
            throw new IndexOutOfBoundsException("len < 0!");
        }
        if (buf == null) {
            throw new NullPointerException("buf == null!");
        }
        // The array is sized to the request, but the recorded length is what read returned. Asking
        // for 10 bytes when the guest delivers 7 leaves data of 10 bytes with offset 0 and length
        // 7.
        final byte[] data = new byte[len];
        // Goes through this object's own three-argument read, so the guest sees an ordinary read
        // into a fresh array.
        len = read(data, 0, len);
        buf.setData(data);
        buf.setOffset(0);
        buf.setLength(len);
    }

    @Override
    @KeepClassMember
    public boolean readBoolean() throws IOException {
        // The typed readers below return the guest's value unchanged; no bytes are combined or
        // reordered here.
        return accessor.readBoolean();
    }

    @Override
    @KeepClassMember
    public byte readByte() throws IOException {
        return accessor.readByte();
    }

    @Override
    @KeepClassMember
    public int readUnsignedByte() throws IOException {
        return accessor.readUnsignedByte();
    }

    @Override
    @KeepClassMember
    public short readShort() throws IOException {
        return accessor.readShort();
    }

    @Override
    @KeepClassMember
    public int readUnsignedShort() throws IOException {
        return accessor.readUnsignedShort();
    }

    @Override
    @KeepClassMember
    public char readChar() throws IOException {
        return accessor.readChar();
    }

    @Override
    @KeepClassMember
    public int readInt() throws IOException {
        return accessor.readInt();
    }

    @Override
    @KeepClassMember
    public long readUnsignedInt() throws IOException {
        return accessor.readUnsignedInt();
    }

    @Override
    @KeepClassMember
    public long readLong() throws IOException {
        return accessor.readLong();
    }

    @Override
    @KeepClassMember
    public float readFloat() throws IOException {
        return accessor.readFloat();
    }

    @Override
    @KeepClassMember
    public double readDouble() throws IOException {
        return accessor.readDouble();
    }

    @Override
    @KeepClassMember
    public String readLine() throws IOException {
        return accessor.readLine();
    }

    @Override
    @KeepClassMember
    public String readUTF() throws IOException {
        return accessor.readUTF();
    }

    @Override
    @KeepClassMember
    public void readFully(
        final byte[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        // The readFully variants hand the array, offset and length across unchecked, for every
        // element type from byte to double.
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public void readFully(final byte[] buffer) throws IOException {
        accessor.readFully(buffer);
    }

    @Override
    @KeepClassMember
    public void readFully(
        final short[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public void readFully(
        final char[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public void readFully(
        final int[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public void readFully(
        final long[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public void readFully(
        final float[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public void readFully(
        final double[] buffer,
        final int off,
        final int len)
        throws IOException
    {
        accessor.readFully(buffer, off, len);
    }

    @Override
    @KeepClassMember
    public long getStreamPosition() throws IOException {
        // Stream position and bit offset are answered entirely by the guest; this class keeps no
        // position of its own.
        return accessor.getStreamPosition();
    }

    @Override
    @KeepClassMember
    public int getBitOffset() throws IOException {
        return accessor.getBitOffset();
    }

    @Override
    @KeepClassMember
    public void setBitOffset(final int bitOffset) throws IOException {
        accessor.setBitOffset(bitOffset);
    }

    @Override
    @KeepClassMember
    public int readBit() throws IOException {
        // readBit and readBits forward as given, with no range check on numBits here.
        return accessor.readBit();
    }

    @Override
    @KeepClassMember
    public long readBits(final int numBits) throws IOException{
        return accessor.readBits(numBits);
    }

    @Override
    @KeepClassMember
    public long length() throws IOException {
        return accessor.length();
    }

    @Override
    @KeepClassMember
    public int skipBytes(final int n) throws IOException {
        // Both skipBytes widths forward the count unchanged and return the guest's count of bytes
        // skipped.
        return accessor.skipBytes(n);
    }

    @Override
    @KeepClassMember
    public long skipBytes(final long n) throws IOException {
        return accessor.skipBytes(n);
    }

    @Override
    @KeepClassMember
    public void seek(final long pos) throws IOException {
        // seek, mark, reset and flushBefore all act on the guest stream. mark is the only one
        // declared without IOException.
        accessor.seek(pos);
    }

    @Override
    @KeepClassMember
    public void mark() {
        accessor.mark();
    }

    @Override
    @KeepClassMember
    public void reset() throws IOException {
        accessor.reset();
    }

    @Override
    @KeepClassMember
    public void flushBefore(final long pos) throws IOException {
        accessor.flushBefore(pos);
    }

    @Override
    @KeepClassMember
    public void flush() throws IOException {
        accessor.flush();
    }

    @Override
    @KeepClassMember
    public long getFlushedPosition() {
        // getFlushedPosition and the three cache flags are declared without IOException and return
        // guest values directly.
        return accessor.getFlushedPosition();
    }

    @Override
    @KeepClassMember
    public boolean isCached() {
        return accessor.isCached();
    }

    @Override
    @KeepClassMember
    public boolean isCachedMemory() {
        return accessor.isCachedMemory();
    }

    @Override
    @KeepClassMember
    public boolean isCachedFile() {
        return accessor.isCachedFile();
    }

    @Override
    @KeepClassMember
    public void close() throws IOException {
        // Closing forwards to the guest. Nothing on this side is released or marked closed, so
        // later calls still reach the accessor.
        accessor.close();
    }

}
