package valvirel.core.tainting;

/**
 * Grows the taint data of a StringBuilder or StringBuffer before an append or insert of the given
 * input, so that the taint array keeps the capacity of the builder. The subclass reads the
 * builder's backing array in its own coding (char[] or byte[] with a coder).
 */
public abstract class EnsureCapacityCaller {

    public abstract void ensureCapacity(CharSequence input, Object builderOrBuffer);

    public abstract void ensureCapacity(CharSequence input, int start, int end, Object builderOrBuffer);

    public abstract void ensureCapacity(String input, Object builderOrBuffer);

    public abstract void ensureCapacity(boolean input, Object builderOrBuffer);

    public abstract void ensureCapacity(char input, Object builderOrBuffer);

    public abstract void ensureCapacity(char[] input, Object builderOrBuffer);

    public abstract void ensureCapacity(char[] input, int off, int len, Object builderOrBuffer);

    public abstract void ensureCapacity(double input, Object builderOrBuffer);

    public abstract void ensureCapacity(float input, Object builderOrBuffer);

    public abstract void ensureCapacity(int input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, CharSequence input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, CharSequence input, int start, int end, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, String input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, boolean input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, char input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, char[] input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, char[] input, int off, int len, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, double input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, float input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, int input, Object builderOrBuffer);

    public abstract void ensureCapacity(int insert, long input, Object builderOrBuffer);

    public abstract void ensureCapacity(long input, Object builderOrBuffer);
}
