/*
 * A ByteBufferBackend with no state or behavior of its own, which NioBackend uses for buffers over
 * a given native address.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;

@Inaccessible
public final class MappedByteBufferBackend extends ByteBufferBackend {
    public MappedByteBufferBackend(ByteBuffer buf, BufferBackend parentBuffer) {
        super(buf, parentBuffer);
    }
}
