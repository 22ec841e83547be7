/*
 * Wraps one host Deflater, created in newBackend with the requested level and nowrap setting, and
 * forwards each compression call to it, so input, dictionary, level, strategy, counters and finish
 * state all live in that object. Releasing it goes through free, which may throw, or end, which
 * calls free and discards any Throwable.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.Deflater;

@Inaccessible
public final class DeflaterBackend
{
    private Deflater hostDeflater;

    public static DeflaterBackend newBackend(int level, boolean nowrap)
    {
        // With nowrap true the host Deflater writes raw deflate data without the zlib header and
        // Adler-32 trailer.
        return new DeflaterBackend(new Deflater(level, nowrap));
    }

    private DeflaterBackend(Deflater deflater)
    {
        hostDeflater = deflater;
    }

    public void free() throws Throwable
    {
        hostDeflater.end();
    }

    public void setInput(byte[] buff, int off, int len)
    {
        hostDeflater.setInput(buff, off, len);
    }

    public void setDictionary(byte[] buff, int off, int len)
    {
        hostDeflater.setDictionary(buff, off, len);
    }

    public void setStrategy(int strategy)
    {
        hostDeflater.setStrategy(strategy);
    }

    public void setLevel(int level)
    {
        hostDeflater.setLevel(level);
    }

    public boolean needsInput()
    {
        return hostDeflater.needsInput();
    }

    public void finish()
    {
        hostDeflater.finish();
    }

    public boolean finished()
    {
        return hostDeflater.finished();
    }

    public int deflate(byte[] buff, int off, int len)
    {
        return hostDeflater.deflate(buff, off, len);
    }

    public long getBytesRead()
    {
        return hostDeflater.getBytesRead();
    }

    public long getBytesWritten()
    {
        return hostDeflater.getBytesWritten();
    }

    public void reset()
    {
        hostDeflater.reset();
    }

    public void end()
    {
        try {
            free();
        } catch (Throwable ignored) {}
    }

    public int getAdler()
    {
        return hostDeflater.getAdler();
    }

    /**
     * The flush argument is one of the Deflater modes NO_FLUSH, SYNC_FLUSH or FULL_FLUSH.
     */
    public int deflate(byte[] buff, int off, int len, int flush)
    {
        return hostDeflater.deflate(buff, off, len, flush);
    }
}
