package valvirel.core.lexer.html;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer.DataWrapper;

/**
 * Finds the end of an HTML comment, also when its "-->" is split over two pieces of output.
 */
@Inaccessible
public final class HtmlCommentLexer {

    /** The length of "&lt;!--". */
    public static final int START_OF_COMMENT_LENGTH = 4;
    /** The length of "--&gt;". */
    public static final int END_OF_COMMENT_LENGTH = 3;

    /** The number of '-' seen right before the current position. */
    private int dashes;

    /**
     * @return the index after the "-->" that ends the comment, or -1 if the data ends inside the
     * comment (the next call goes on where this one stopped)
     */
    int lex(DataWrapper data, int fromIndex) {
        for (int i = fromIndex; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '>' && dashes >= 2) {
                dashes = 0;
                return i + 1;
            }
            dashes = (c == '-') ? dashes + 1 : 0;
        }
        return -1;
    }

    void reset() {
        dashes = 0;
    }
}
