package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@Inaccessible
public final class ThrowableUtils 
{
    /**
     * Throws the given throwable without it having to be declared.
     */
    public static void rethrowAsUncheckedException(Throwable errorToThrow)
    {
        UnsafeUtils.throwException(errorToThrow);
    }
    /**
     * Returns the stack trace of the throwable as text, or "null" for no throwable.
     */
    public static String toString(Throwable error)
    {
        if (null == error) return "null";
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // PrintStream encodes with the platform default charset, and new String decodes with the
        // same charset, so the text round-trips.
        error.printStackTrace(new PrintStream(bout, true));
        return new String(bout.toByteArray());
    }
}
