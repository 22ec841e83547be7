package valvirel.host.nio.channels;

import java.io.IOException;

import valvirel.host.nio.ByteBufferBackend;

/**
 * A guest readable channel as the host sees it.
 */
public interface ReadableByteChannelFrontend {

    void close() throws IOException;

    boolean isOpen();

    int read(ByteBufferBackend backend) throws IOException;
}
