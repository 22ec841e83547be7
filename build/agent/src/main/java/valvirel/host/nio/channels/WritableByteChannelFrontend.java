package valvirel.host.nio.channels;

import java.io.IOException;

import valvirel.host.nio.ByteBufferBackend;

/**
 * A guest writable channel as the host sees it.
 */
public interface WritableByteChannelFrontend {

    void close() throws IOException;

    boolean isOpen();

    int write(ByteBufferBackend backend) throws IOException;
}
