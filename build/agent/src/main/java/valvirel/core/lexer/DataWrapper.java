package valvirel.core.lexer;

import sylara.unsafe.Inaccessible;

import java.util.Set;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * The text being lexed, with the taint data of each of its characters. The consumers ask whether
 * the characters of a token are tainted, and may rewrite the text at {@link #offset} (CSRF token
 * injection); inserted text is not tainted.
 */
@Inaccessible
public final class DataWrapper {

    private final StringBuilder text;
    /**
     * One entry per character of text; null entries (or a null array) mean untainted.
     */
    private TaintData[] taintData;
    private boolean modified;

    /**
     * The position where {@link #insert} and {@link #replace} edit the text.
     */
    public int offset;

    /**
     * Wraps data[off, off + len).
     *
     * @param taintData the taint data of the characters of data (as from TaintBackend.getTaintData),
     *                  or null if data is not tainted
     */
    public DataWrapper(String data, int off, int len, TaintData[] taintData) {
        this.text = new StringBuilder(len).append(data, off, off + len);
        if (taintData != null) {
            this.taintData = new TaintData[len];
            int available = Math.max(0, Math.min(len, taintData.length - off));
            System.arraycopy(taintData, off, this.taintData, 0, available);
        }
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    /**
     * @return true if the text was rewritten since it was wrapped
     */
    public boolean isModified() {
        return modified;
    }

    public TaintData[] getTaintData() {
        return taintData;
    }

    /**
     * @return false for an index outside the text
     */
    public boolean isTainted(int index, Set<TaintSource> sources) {
        return index >= 0 && TaintData.isTainted(taintData, index, sources);
    }

    /**
     * @return true if a character of [start, end) is tainted
     */
    public boolean checkAtLeastOneTainted(int start, int end, Set<TaintSource> sources) {
        return TaintData.checkAtLeastOneTainted(taintData, Math.max(start, 0), end, sources);
    }

    /**
     * @return true if every character of [start, end) is tainted
     */
    public boolean checkFullyTainted(int start, int end, Set<TaintSource> sources) {
        return TaintData.checkFullyTainted(taintData, Math.max(start, 0), end, sources);
    }

    /**
     * @return true if the first or the last character (both inclusive), such as the quotes around
     * an attribute value, is tainted
     */
    public boolean checkTaintedBounds(int start, int endInclusive, Set<TaintSource> sources) {
        return isTainted(start, sources) || isTainted(endInclusive, sources);
    }

    /**
     * @return the length of s if the text at fromIndex matches s ignoring case, otherwise 0
     */
    public int matchIgnoreCase(int fromIndex, String s) {
        if (fromIndex < 0 || fromIndex + s.length() > text.length()) {
            return 0;
        }
        for (int i = 0; i < s.length(); i++) {
            char a = text.charAt(fromIndex + i);
            char b = s.charAt(i);
            if (a != b && Character.toLowerCase(a) != Character.toLowerCase(b)
                    && Character.toUpperCase(a) != Character.toUpperCase(b)) {
                return 0;
            }
        }
        return s.length();
    }

    public int lastIndexOf(String s, int fromIndex) {
        return text.lastIndexOf(s, fromIndex);
    }

    public String toString(int start, int end) {
        return text.substring(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }

    /**
     * Inserts s at the offset; the offset stays where it is.
     */
    public void insert(String s) {
        replace(0, s);
    }

    /**
     * Replaces length characters at the offset with s; the offset stays where it is.
     */
    public void replace(int length, String s) {
        int start = offset;
        int end = start + length;
        text.replace(start, end, s);
        if (taintData != null) {
            TaintData[] newTaintData = new TaintData[taintData.length - length + s.length()];
            System.arraycopy(taintData, 0, newTaintData, 0, start);
            System.arraycopy(taintData, end, newTaintData, start + s.length(), taintData.length - end);
            taintData = newTaintData;
        }
        modified = true;
    }

    public void moveOffset(int delta) {
        offset += delta;
    }
}
