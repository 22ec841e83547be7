/*
 * Static helpers for object serialization: a probe for a class static initializer, conversions
 * between byte arrays and float or double arrays, and a serialVersionUID lookup. Each conversion
 * handles a run of values starting at the given offsets. It uses 4 bytes per float and 8 per
 * double, with the most significant byte first.
 */
package valvirel.host.io;

import sylara.unsafe.Inaccessible;

import java.io.ObjectStreamClass;

@Inaccessible
public final class ObjectStreamBackend
{
    /**
     * Routes the call to ObjectStreamClass.hasStaticInitializer through a subclass of
     * sylara.unsafe.PrivilegedAccessor.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        private static boolean hasStaticInitializer(Class classToCheck)
        {
            return ObjectStreamClass.hasStaticInitializer(classToCheck);
        }
    }

    public static boolean hasClinit(Class classToCheck)
    {
        return PrivilegedAccessor.hasStaticInitializer(classToCheck);
    }

    public static final void bytesToFloats(byte[] src, int srcpos, float[] dst, int dstpos, int span)
    {
        final int MASK = 0xFF;
        for(int i = 0; i < span; i++)
        {
            int bits = 0;
            for(int j = i * 4, shift = 3; shift >= 0; shift--, j++)
            {
                // The mask stops sign extension: byte 0x80 is -128 and without & 0xFF would set
                // all upper bits. For example, bytes 3F 80 00 00 build 0x3F800000, which is 1.0f.
                bits |= (src[srcpos + j] & MASK) << (shift * 8);
            }
            dst[dstpos + i] = Float.intBitsToFloat(bits);
        }
    }

    public static void bytesToDoubles(byte[] src, int srcpos, double[] dst, int dstpos, int span)
    {
        final int MASK = 0xFF;
        for(int i = 0; i < span; i++)
        {
            long bits = 0;
            for(int j = i * 8, shift = 7; shift >= 0; shift--, j++)
            {
                // The byte is widened to long before masking so shifts of up to 56 bits land
                // inside the 64-bit value.
                bits |= ((long)src[srcpos + j] & MASK) << (shift * 8);
            }
            dst[dstpos + i] = Double.longBitsToDouble(bits);
        }
    }

    public static void floatsToBytes(float[] src, int srcpos, byte[] dst, int dstpos, int nfloats)
    {
        final int MASK = 0xFF;
        for(int i = 0; i < nfloats; i++)
        {
            // Raw bits keep NaN payloads exactly instead of collapsing them to one canonical NaN.
            int val = Float.floatToRawIntBits(src[srcpos + i]);
            for(int j = i * 4, shift = 3; shift >= 0; shift--, j++)
            {
                dst[dstpos + j] = (byte)((val >>> (shift * 8)) & MASK);
            }
        }
    }

    public static void doublesToBytes(double[] src, int srcpos, byte[] dst, int dstpos, int ndoubles)
    {
        final int MASK = 0xFFFF;
        for(int i = 0; i < ndoubles; i++)
        {
            long val = Double.doubleToRawLongBits(src[srcpos + i]);
            for(int j = i * 8, shift = 7; shift >= 0; shift--, j++)
            {
                // Shifts from 7 down to 0 write the highest byte first; the cast to byte keeps
                // only the low 8 bits.
                dst[dstpos + j] = (byte)((val >>> (shift * 8)) & MASK);
            }
        }
    }

    public static long getSerialVersionUID(String name)
    {
        Class<?> clazz = null;
        ObjectStreamClass objectStreamClass = null;
        try
        {
            // A null loader means the bootstrap class loader, and false means the class is not
            // initialized by this lookup.
            clazz = Class.forName(name, false, null);
            objectStreamClass = ObjectStreamClass.lookupAny(clazz);
        }
        catch(ClassNotFoundException e)
        {
            // An unknown class name yields 0 rather than an exception.
            return 0L;
        }
        return objectStreamClass.getSerialVersionUID();
    }
}
