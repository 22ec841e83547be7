package valvirel.core.lexer;

import sylara.unsafe.Inaccessible;

/**
 * Character helpers shared by the lexers and their consumers.
 */
@Inaccessible
public final class LexerUtils {

    private LexerUtils() {
    }

    /**
     * @return true if index is inside the text and the character there is whitespace
     */
    public static boolean isWhitespace(DataWrapper data, int index) {
        return index >= 0 && index < data.length() && Character.isWhitespace(data.charAt(index));
    }

    /**
     * @return the first index from index on that holds no whitespace, or the length of the text
     */
    public static int skipWhitespace(DataWrapper data, int index) {
        while (isWhitespace(data, index)) {
            index++;
        }
        return index;
    }
}
