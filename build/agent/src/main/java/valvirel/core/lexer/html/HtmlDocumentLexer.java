package valvirel.core.lexer.html;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;

import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.consumer.CsrfConsumer;
import valvirel.core.lexer.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer.html.consumer.StrictXssConsumer;
import valvirel.core.lexer.html.token.HtmlTagToken;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * Lexes an HTML document that is written in pieces: text, comments, the raw text of script and
 * style elements, and tags, which go to the {@link HtmlTagLexer} and its consumers (XSS checks,
 * CSRF token injection). A piece that ends inside a tag is held back (an incomplete result) and
 * lexed again, with the held text in front of it, when the next piece arrives.
 */
@Inaccessible
public final class HtmlDocumentLexer {

    /** A tag that grows longer than this without its end is taken as text. */
    private static final int MAX_TAG_LENGTH = 32 * 1024;

    private static final int TEXT = 0;
    private static final int COMMENT = 1;
    private static final int RAW_TEXT = 2;

    private final HtmlTagLexer tagLexer;
    private final HtmlCommentLexer commentLexer = new HtmlCommentLexer();

    private int state = TEXT;
    private HtmlTagToken rawTextTag;

    /** The lexed text held back because it ends inside a tag, its taint data and where the tag starts. */
    private String heldText;
    private TaintData[] heldTaintData;
    private int heldTagStart;

    private HtmlDocumentLexer(HtmlTagLexer tagLexer) {
        this.tagLexer = tagLexer;
    }

    /**
     * Builds the lexer with an XSS consumer when an XSS rule covers the request URI (the safe-tag
     * consumer when the rule allows safe injection) and a CSRF consumer when there is an injector.
     * With neither, the lexer passes all data unlexed.
     */
    public static HtmlDocumentLexer createHtmlDocumentLexer(CSRFInjector csrfInjector, String requestURI,
            EnumSet<TaintSource> taintSources) {
        HtmlTagLexer tagLexer = new HtmlTagLexer();

        XSSHTMLRule xssRule = XssBackend.getXssRuleForUriOrDefault(requestURI);
        if (xssRule != null) {
            tagLexer.addConsumer(xssRule.isSafeInjectionEnabled()
                    ? new SafeTagXssConsumer(tagLexer, taintSources)
                    : new StrictXssConsumer(tagLexer, taintSources));
        }
        // The CSRF consumer comes last: it rewrites the data, and the XSS consumer must see the
        // token ranges as they were lexed.
        if (csrfInjector != null) {
            tagLexer.addConsumer(new CsrfConsumer(tagLexer, csrfInjector));
        }
        return new HtmlDocumentLexer(tagLexer);
    }

    /**
     * Lexes string[off, off + len) with its taint data.
     *
     * @param taintData the taint data of the characters of string, or null
     * @return a syntax mutation, PASS, a modified result whose lexed data is to be written instead
     * of the piece (with any held text in front), or an incomplete result when the piece is held
     */
    public Result lex(String string, int off, int len, TaintData[] taintData) {
        if (!tagLexer.hasConsumers()) {
            return Result.PASS;
        }
        DataWrapper data;
        int pos;
        if (heldText == null) {
            data = new DataWrapper(string, off, len, taintData);
            pos = 0;
        } else {
            data = joinHeld(string, off, len, taintData);
            pos = heldTagStart;
            heldText = null;
            heldTaintData = null;
        }

        while (pos < data.length()) {
            if (state == COMMENT) {
                int end = commentLexer.lex(data, pos);
                if (end < 0) {
                    break;
                }
                state = TEXT;
                pos = end;
            } else if (state == RAW_TEXT) {
                int close = findRawTextEnd(data, pos);
                if (close < 0) {
                    break;
                }
                if (close + 2 + rawTextTag.name().length() >= data.length()) {
                    return hold(data, close);
                }
                pos = close;
                state = TEXT;
            } else {
                int lt = HtmlTagLexer.indexOf(data, '<', pos);
                if (lt < 0) {
                    break;
                }
                if (lt + 1 >= data.length()) {
                    return hold(data, lt);
                }
                char next = data.charAt(lt + 1);
                if (next == '!' && data.matchIgnoreCase(lt, "<!--") == HtmlCommentLexer.START_OF_COMMENT_LENGTH) {
                    // a comment: only its '<' is checked
                    Result result = tagLexer.lexStartOnly(data, lt);
                    if (result != null) {
                        return result;
                    }
                    commentLexer.reset();
                    state = COMMENT;
                    pos = lt + HtmlCommentLexer.START_OF_COMMENT_LENGTH;
                } else if (next == '!' || next == '?') {
                    // a doctype or other declaration
                    if (lt + 3 >= data.length() && "<!-".startsWith(data.toString(lt, data.length()))) {
                        return hold(data, lt);
                    }
                    int gt = HtmlTagLexer.indexOf(data, '>', lt);
                    if (gt < 0) {
                        if (data.length() - lt > MAX_TAG_LENGTH) {
                            pos = lt + 1;
                            continue;
                        }
                        return hold(data, lt);
                    }
                    Result result = tagLexer.lexStartOnly(data, lt);
                    if (result != null) {
                        return result;
                    }
                    pos = gt + 1;
                } else if (next == '/' && lt + 2 >= data.length()) {
                    return hold(data, lt);
                } else if (HtmlTagLexer.isTagStart(data, lt)) {
                    int end = tagLexer.lexTag(data, lt);
                    if (end == HtmlTagLexer.MUTATION) {
                        return tagLexer.getMutation();
                    }
                    if (end == HtmlTagLexer.INCOMPLETE) {
                        if (data.length() - lt > MAX_TAG_LENGTH) {
                            pos = lt + 1;
                            continue;
                        }
                        return hold(data, lt);
                    }
                    if (tagLexer.getOpenedRawTextTag() != null) {
                        rawTextTag = tagLexer.getOpenedRawTextTag();
                        state = RAW_TEXT;
                    }
                    pos = end;
                } else {
                    pos = lt + 1;
                }
            }
        }
        return Result.lexed(data, false);
    }

    /**
     * @return the index of the "</" that closes the raw text element, or of a '<' that ends the
     * data, or -1
     */
    private int findRawTextEnd(DataWrapper data, int fromIndex) {
        String name = rawTextTag.name();
        for (int i = fromIndex; i < data.length(); i++) {
            if (data.charAt(i) == '<' && i + 1 == data.length()) {
                // the data ends in what may be the start of the close tag
                return i;
            }
            if (data.charAt(i) == '<' && data.charAt(i + 1) == '/') {
                int nameEnd = i + 2 + name.length();
                if (nameEnd > data.length()) {
                    // the data ends in what may be the close tag
                    if (name.regionMatches(true, 0, data.toString(i + 2, data.length()), 0, data.length() - i - 2)) {
                        return i;
                    }
                } else if (data.matchIgnoreCase(i + 2, name) == name.length()
                        && (nameEnd == data.length() || !Character.isLetterOrDigit(data.charAt(nameEnd)))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Holds back the lexed data, to be lexed again from tagStart when the next piece arrives.
     */
    private Result hold(DataWrapper data, int tagStart) {
        heldText = data.toString();
        heldTaintData = data.getTaintData();
        heldTagStart = tagStart;
        return Result.lexed(new DataWrapper("", 0, 0, null), true);
    }

    private DataWrapper joinHeld(String string, int off, int len, TaintData[] taintData) {
        String joined = heldText + string.substring(off, off + len);
        TaintData[] joinedTaintData = null;
        if (heldTaintData != null || taintData != null) {
            joinedTaintData = new TaintData[joined.length()];
            if (heldTaintData != null) {
                System.arraycopy(heldTaintData, 0, joinedTaintData, 0, Math.min(heldTaintData.length, heldText.length()));
            }
            if (taintData != null) {
                int available = Math.max(0, Math.min(len, taintData.length - off));
                System.arraycopy(taintData, off, joinedTaintData, heldText.length(), available);
            }
        }
        DataWrapper data = new DataWrapper(joined, 0, joined.length(), joinedTaintData);
        // the held text was not written yet: the lexed data goes out in place of the piece
        data.offset = 0;
        data.replace(0, "");
        return data;
    }
}
