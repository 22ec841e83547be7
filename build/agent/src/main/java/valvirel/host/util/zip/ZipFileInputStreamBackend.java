/*
 * Wraps the stream that ZipFileBackend.getInputStream chooses, either a host entry stream or an
 * in-memory copy of the replacement manifest, and forwards read, available, skip and close to it
 * unchanged.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <h3>Reference class signature</h3>
 *
 * {@include Hierarchy.md java.io.InputStream}
 *
 */
@Inaccessible
public final class ZipFileInputStreamBackend
{
    private InputStream hostInput;

    /**
     * Package-private and null-returning for a null host stream, so callers receive null rather
     * than a wrapper around nothing.
     */
    static ZipFileInputStreamBackend newBackend(final InputStream hostStream)
    {
        if (hostStream == null) {
            return null;
        }

        return new ZipFileInputStreamBackend(hostStream);
    }

    private ZipFileInputStreamBackend(final InputStream input)
    {
        this.hostInput = input;
    }

    public int read() throws IOException
    {
        return this.hostInput.read();
    }

    public int available() throws IOException
    {
        return this.hostInput.available();
    }

    public long skip(long count) throws IOException
    {
        return this.hostInput.skip(count);
    }

    public int read(byte[] buffer, int offset, int len) throws IOException
    {
        return this.hostInput.read(buffer, offset, len);
    }

    public void close() throws IOException
    {
        this.hostInput.close();
    }
}
