/*
 * Presents a frontend channel as a host ReadableByteChannel so host code such as
 * FileChannel.transferFrom can pull from it; each read wraps the host buffer in a new
 * ByteBufferBackend, and close and isOpen go straight to the frontend.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class ReadableByteChannelBackend implements ReadableByteChannel {

    ReadableByteChannelFrontend frontend;

    public ReadableByteChannelBackend(ReadableByteChannelFrontend front) {
        this.frontend = front;
    }
    @Override
    public void close() throws IOException {
        this.frontend.close();
    }

    @Override
    public boolean isOpen() {
        return this.frontend.isOpen();
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        return this.frontend.read(new ByteBufferBackend(buf, null));
    }
}
