/*
 * Encodes a string with a given charset by calling String.getBytes(Charset) through a MethodAccess
 * that is created on first use and cached in a static field.
 */
package valvirel.core.utils;

import java.nio.charset.Charset;

public final class StringCharsetUtils
{
    //.................................................................................................
 
    private static MethodAccess getBytesCharset;

    //.................................................................................................

    public static byte[] getBytes(String string, Charset charset)
    {
        return getBytesSlow(string, charset);
    }

    //.................................................................................................

    private static byte[] getBytesSlow(String string, Charset charset)
    {
        // The cache is read and written without synchronization, so concurrent first calls may
        // each create a MethodAccess from the same descriptor before one write remains.
        MethodAccess access = getBytesCharset;
        if (access == null)
        {
            access = new MethodAccess<>(String.class, 
                                        "java/lang/String.getBytes(Ljava/nio/charset/Charset;)[B");
            getBytesCharset = access;                            
        }
        return (byte[])access.invoke(string, charset);
    }
    //.................................................................................................

}
