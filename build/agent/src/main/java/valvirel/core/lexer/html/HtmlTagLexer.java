package valvirel.core.lexer.html;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.token.HtmlTagToken;

/**
 * Lexes one HTML tag (start tag with its attributes, or close tag) and hands each of its tokens to
 * the consumers. A consumer may rewrite the data (CSRF token injection); the lexer then goes on
 * after the rewritten text.
 */
@Inaccessible
public final class HtmlTagLexer {

    /** Returned by {@link #lexTag} when the data ends inside the tag. */
    static final int INCOMPLETE = -1;
    /** Returned by {@link #lexTag} when a consumer found a syntax mutation. */
    static final int MUTATION = -2;

    private static final int START_TAG = 0;
    private static final int TAG_NAME = 1;
    private static final int ATTRIBUTE_NAME = 2;
    private static final int UNQUOTED_VALUE = 3;
    private static final int QUOTED_VALUE = 4;
    private static final int TAG_END = 5;
    private static final int CLOSE_TAG = 6;

    private final List<HtmlTagConsumer> consumers = new ArrayList<HtmlTagConsumer>();

    private HtmlTagToken activeTagToken;
    private HtmlTagToken openedRawTextTag;
    private Result mutation;
    private boolean notifying;
    private int delta;

    /**
     * @return the token of the tag being lexed, or null if its name is no known tag
     */
    public HtmlTagToken getActiveTagToken() {
        return activeTagToken;
    }

    void addConsumer(HtmlTagConsumer consumer) {
        consumers.add(consumer);
    }

    boolean hasConsumers() {
        return !consumers.isEmpty();
    }

    /**
     * @return the raw text element (script, style...) that the last lexed start tag opened, or null
     */
    HtmlTagToken getOpenedRawTextTag() {
        return openedRawTextTag;
    }

    /**
     * @return the syntax mutation found by the last call of {@link #lexTag} that returned
     * {@link #MUTATION}
     */
    Result getMutation() {
        return mutation;
    }

    /**
     * True if a tag starts at index lt: '<' and a letter, or "</" and a letter.
     */
    static boolean isTagStart(DataWrapper data, int lt) {
        int i = lt + 1;
        if (i < data.length() && data.charAt(i) == '/') {
            i++;
        }
        return i < data.length() && Character.isLetter(data.charAt(i));
    }

    /**
     * Lexes the tag that starts at lt ('<' followed by a letter or by "/" and a letter). Nothing
     * is handed to the consumers unless the whole tag is in the data.
     *
     * @return the index after the tag, {@link #INCOMPLETE} or {@link #MUTATION}
     */
    int lexTag(DataWrapper data, int lt) {
        openedRawTextTag = null;
        notifying = false;
        if (scan(data, lt) == INCOMPLETE) {
            return INCOMPLETE;
        }
        notifying = true;
        mutation = null;
        try {
            return scan(data, lt);
        } finally {
            notifying = false;
            for (HtmlTagConsumer consumer : consumers) {
                consumer.reset();
            }
        }
    }

    /**
     * Hands only the '<' at lt to the consumers, for the start of a comment or a declaration.
     *
     * @return the syntax mutation that a consumer found, or null
     */
    Result lexStartOnly(DataWrapper data, int lt) {
        activeTagToken = null;
        mutation = null;
        return handle(data, START_TAG, lt, lt + 1) ? null : mutation;
    }

    private int scan(DataWrapper data, int lt) {
        if (data.charAt(lt + 1) == '/') {
            return scanCloseTag(data, lt);
        }
        int n = data.length();
        int nameStart = lt + 1;
        int i = nameStart;
        while (i < n && !isWhitespace(data.charAt(i)) && data.charAt(i) != '/' && data.charAt(i) != '>') {
            i++;
        }
        if (i >= n) {
            return INCOMPLETE;
        }
        if (notifying) {
            activeTagToken = HtmlTagToken.getHtmlTagToken(data, nameStart, i);
            if (!handle(data, START_TAG, lt, lt + 1)) {
                return MUTATION;
            }
            nameStart += delta;
            i += delta;
            if (!handle(data, TAG_NAME, nameStart, i)) {
                return MUTATION;
            }
            i += delta;
        }
        while (true) {
            n = data.length();
            while (i < n && (isWhitespace(data.charAt(i))
                    || (data.charAt(i) == '/' && (i + 1 >= n || data.charAt(i + 1) != '>')))) {
                i++;
            }
            if (i >= n) {
                return INCOMPLETE;
            }
            char c = data.charAt(i);
            if (c == '>' || c == '/') {
                int end = (c == '>') ? i + 1 : i + 2;
                if (notifying) {
                    if (!handle(data, TAG_END, i, end)) {
                        return MUTATION;
                    }
                    end += delta;
                    if (c == '>' && activeTagToken != null && activeTagToken.isRawText()) {
                        openedRawTextTag = activeTagToken;
                    }
                }
                return end;
            }

            int attributeStart = i++;
            while (i < n && !isWhitespace(data.charAt(i)) && data.charAt(i) != '=' && data.charAt(i) != '>'
                    && data.charAt(i) != '/') {
                i++;
            }
            if (i >= n) {
                return INCOMPLETE;
            }
            if (notifying) {
                if (!handle(data, ATTRIBUTE_NAME, attributeStart, i)) {
                    return MUTATION;
                }
                i += delta;
                n = data.length();
            }
            int j = skipWhitespace(data, i);
            if (j >= n) {
                return INCOMPLETE;
            }
            if (data.charAt(j) != '=') {
                i = j;
                continue;
            }
            j = skipWhitespace(data, j + 1);
            if (j >= n) {
                return INCOMPLETE;
            }
            char quote = data.charAt(j);
            int valueEnd;
            int event;
            if (quote == '"' || quote == '\'') {
                int closingQuote = indexOf(data, quote, j + 1);
                if (closingQuote < 0) {
                    return INCOMPLETE;
                }
                valueEnd = closingQuote + 1;
                event = QUOTED_VALUE;
            } else {
                valueEnd = j;
                while (valueEnd < n && !isWhitespace(data.charAt(valueEnd)) && data.charAt(valueEnd) != '>') {
                    valueEnd++;
                }
                if (valueEnd >= n) {
                    return INCOMPLETE;
                }
                event = UNQUOTED_VALUE;
            }
            if (notifying) {
                if (!handle(data, event, j, valueEnd)) {
                    return MUTATION;
                }
                valueEnd += delta;
            }
            i = valueEnd;
        }
    }

    private int scanCloseTag(DataWrapper data, int lt) {
        int gt = indexOf(data, '>', lt + 2);
        if (gt < 0) {
            return INCOMPLETE;
        }
        if (notifying) {
            activeTagToken = HtmlTagToken.getHtmlTagToken(data, lt + 2, gt);
            if (!handle(data, CLOSE_TAG, lt, gt + 1)) {
                return MUTATION;
            }
            gt += delta;
            if (!handle(data, TAG_END, gt, gt + 1)) {
                return MUTATION;
            }
            gt += delta;
        }
        return gt + 1;
    }

    /**
     * Hands the token [start, end) to every consumer, with the data offset at the end of the token.
     * Sets {@link #delta} to the change of the data length made by the consumers.
     *
     * @return false if a consumer found a syntax mutation
     */
    private boolean handle(DataWrapper data, int event, int start, int end) {
        int lengthBefore = data.length();
        data.offset = end;
        for (HtmlTagConsumer consumer : consumers) {
            Result result;
            switch (event) {
                case START_TAG:
                    result = consumer.consumeStartTag(data, start);
                    break;
                case TAG_NAME:
                    result = consumer.consumeTagName(data, start, end);
                    break;
                case ATTRIBUTE_NAME:
                    result = consumer.consumeAttributeName(data, start, end);
                    break;
                case UNQUOTED_VALUE:
                    result = consumer.consumeUnquotedAttributeValue(data, start, end);
                    break;
                case QUOTED_VALUE:
                    result = consumer.consumeQuotedAttributeValue(data, start, end);
                    break;
                case TAG_END:
                    result = consumer.consumeTagEnd(data, start, end);
                    break;
                default:
                    result = consumer.consumeCloseTag(data, start, end);
                    break;
            }
            if (result != null && result.isSyntaxMutation()) {
                mutation = result;
                return false;
            }
        }
        delta = data.length() - lengthBefore;
        return true;
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }

    private static int skipWhitespace(DataWrapper data, int i) {
        while (i < data.length() && isWhitespace(data.charAt(i))) {
            i++;
        }
        return i;
    }

    static int indexOf(DataWrapper data, char c, int fromIndex) {
        for (int i = fromIndex; i < data.length(); i++) {
            if (data.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }
}
