/*
 * Wraps one host Inflater, created in newBackend with the noHeader setting, and forwards each
 * decompression call to it, so pending input, dictionary need, counters and finished state all
 * live in that object. As with the deflater wrapper, free lets errors from Inflater.end escape
 * while end swallows any Throwable.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@Inaccessible
public final class InflaterBackend
{
    private Inflater hostInflater;

    public static InflaterBackend newBackend(boolean noHeader)
    {
        return new InflaterBackend(new Inflater(noHeader));
    }

    private InflaterBackend(Inflater inflater)
    {
        hostInflater = inflater;
    }

    public void free() throws Throwable
    {
        hostInflater.end();
    }

    public void setInput(byte[] buffer, int off, int len)
    {
        hostInflater.setInput(buffer, off, len);
    }

    public void setDictionary(byte[] buff, int off, int len)
    {
        hostInflater.setDictionary(buff, off, len);
    }

    public int getRemaining()
    {
        // Counts input bytes given to setInput that the inflater has not yet consumed.
        return hostInflater.getRemaining();
    }

    public boolean needsInput()
    {
        return hostInflater.needsInput();
    }

    public boolean needsDictionary()
    {
        return hostInflater.needsDictionary();
    }

    public boolean finished()
    {
        return hostInflater.finished();
    }

    /**
     * Returns 0 when more input or a dictionary is needed; callers check needsInput and
     * needsDictionary to tell which, and malformed data raises DataFormatException.
     */
    public int inflate(byte[] buf, int off, int len) throws DataFormatException
    {
        return hostInflater.inflate(buf, off, len);
    }

    public int getAdler()
    {
        return hostInflater.getAdler();
    }

    public long getBytesRead()
    {
        return hostInflater.getBytesRead();
    }

    public long getBytesWritten()
    {
        return hostInflater.getBytesWritten();
    }

    public void reset()
    {
        hostInflater.reset();
    }

    public void end()
    {
        try {
            free();
        } catch (Throwable ignored) {}
    }
}
