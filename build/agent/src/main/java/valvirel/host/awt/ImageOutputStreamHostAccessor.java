/*
 * Presents a guest output stream to host image I/O code as a javax.imageio ImageOutputStream. The
 * read, seek and bit-reading side comes from the superclass, which is built on the same accessor.
 * Every write method and flushBefore hands its arguments unchanged to the guest and lets any
 * IOException propagate, so host code such as an ImageWriter can write into a stream that lives on
 * the guest side.
 */
package valvirel.host.awt;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

/**
 * Implements {@link javax.imageio.stream.ImageOutputStream} (except those in {@link ImageInputStreamHostAccessor})
 * for host code by forwarding to the guest stream.
 */
@KeepClass
public
class ImageOutputStreamHostAccessor extends ImageInputStreamHostAccessor implements ImageOutputStream {

    /**
     * Same object that the constructor passes to the superclass, kept under its output-capable
     * type so the write methods need no cast; reads and writes therefore reach one guest stream.
     */
    private final ImageOutputStreamGuestAccessor outputAccessor;
    

    /**
     * Package-private, so only code in this package wraps a guest stream this way.
     */
    ImageOutputStreamHostAccessor(ImageOutputStreamGuestAccessor accessor) {
        super(accessor);
        this.outputAccessor = accessor;
    }

    @Override
    @KeepClassMember
    public void write(int b) throws IOException {
        // Per the DataOutput contract only the low eight bits of b are written, so 0x1FF writes
        // the byte 0xFF.
        outputAccessor.write(b);
    }

    @Override
    @KeepClassMember
    public void write(byte[] b) throws IOException {
        outputAccessor.write(b);
    }

    @Override
    @KeepClassMember
    public void write(byte[] b, int off, int len) throws IOException {
        // No bounds check is done here; off and len reach the guest exactly as given.
        outputAccessor.write(b, off, len);
    }

    @Override
    @KeepClassMember
    public void writeBoolean(boolean v) throws IOException {
        outputAccessor.writeBoolean(v);
    }

    @Override
    @KeepClassMember
    public void writeByte(int v) throws IOException {
        outputAccessor.writeByte(v);
    }

    @Override
    @KeepClassMember
    public void writeShort(int v) throws IOException {
        outputAccessor.writeShort(v);
    }

    @Override
    @KeepClassMember
    public void writeChar(int v) throws IOException {
        outputAccessor.writeChar(v);
    }

    @Override
    @KeepClassMember
    public void writeInt(int v) throws IOException {
        outputAccessor.writeInt(v);
    }

    @Override
    @KeepClassMember
    public void writeLong(long v) throws IOException {
        outputAccessor.writeLong(v);
    }

    @Override
    @KeepClassMember
    public void writeFloat(float v) throws IOException {
        outputAccessor.writeFloat(v);
    }

    @Override
    @KeepClassMember
    public void writeDouble(double v) throws IOException {
        outputAccessor.writeDouble(v);
    }

    @Override
    @KeepClassMember
    public void writeBytes(String s) throws IOException {
        outputAccessor.writeBytes(s);
    }

    @Override
    @KeepClassMember
    public void writeChars(String s) throws IOException {
        outputAccessor.writeChars(s);
    }

    @Override
    @KeepClassMember
    public void writeUTF(String s) throws IOException {
        outputAccessor.writeUTF(s);
    }

    @Override
    @KeepClassMember
    public void writeShorts(short[] s, int off, int len) throws IOException {
        // The array methods pass the caller's array, offset and element count straight through;
        // len counts elements, not bytes, so three shorts occupy six bytes of output.
        outputAccessor.writeShorts(s, off, len);
    }

    @Override
    @KeepClassMember
    public void writeChars(char[] c, int off, int len) throws IOException {
        outputAccessor.writeChars(c, off, len);
    }

    @Override
    @KeepClassMember
    public void writeInts(int[] i, int off, int len) throws IOException {
        outputAccessor.writeInts(i, off, len);
    }

    @Override
    @KeepClassMember
    public void writeLongs(long[] l, int off, int len) throws IOException {
        outputAccessor.writeLongs(l, off, len);
    }

    @Override
    @KeepClassMember
    public void writeFloats(float[] f, int off, int len) throws IOException {
        outputAccessor.writeFloats(f, off, len);
    }

    @Override
    @KeepClassMember
    public void writeDoubles(double[] d, int off, int len) throws IOException {
        outputAccessor.writeDoubles(d, off, len);
    }

    @Override
    @KeepClassMember
    public void writeBit(int bit) throws IOException {
        outputAccessor.writeBit(bit);
    }

    @Override
    @KeepClassMember
    public void writeBits(long bits, int numBits) throws IOException {
        // Per ImageOutputStream the right-most numBits of bits are written, most significant
        // first, so writeBits(0b101, 3) appends the bits 1, 0, 1.
        outputAccessor.writeBits(bits, numBits);
    }

    @Override
    @KeepClassMember
    public void flushBefore(long pos) throws IOException {
        // Per the ImageOutputStream contract, data before pos can no longer be sought back to once
        // it has been flushed.
        outputAccessor.flushBefore(pos);
    }
}
