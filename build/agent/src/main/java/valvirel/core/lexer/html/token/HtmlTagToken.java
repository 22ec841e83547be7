package valvirel.core.lexer.html.token;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import valvirel.core.lexer.DataWrapper;

/**
 * The HTML tag names that the lexer and its consumers tell apart; any other tag name has no token.
 */
@Inaccessible
public enum HtmlTagToken {
    A, ABBR, ADDRESS, B, BDI, BDO, BLOCKQUOTE, BR, CAPTION, CITE, CODE, COL, COLGROUP, DATA, DD, DFN, DIV,
    DL, DT, EM, FIGCAPTION, FIGURE, FORM, FRAME, H1, H2, H3, H4, H5, H6, HR, I, IFRAME, KBD, LI, MAIN, MARK,
    OL, P, PRE, Q, RB, RP, RT, RTC, RUBY, S, SAMP, SCRIPT, SMALL, SPAN, STRONG, STYLE, SUB, SUP, TABLE, TBODY,
    TD, TEXTAREA, TFOOT, TH, THEAD, TIME, TITLE, TR, U, UL, VAR, WBR;

    private static final Map<String, HtmlTagToken> BY_NAME = new HashMap<String, HtmlTagToken>();

    static {
        for (HtmlTagToken token : values()) {
            BY_NAME.put(token.name(), token);
        }
    }

    /**
     * True for the elements whose content is raw text, in which no tag starts before their own
     * close tag.
     */
    public boolean isRawText() {
        return this == SCRIPT || this == STYLE || this == TEXTAREA || this == TITLE;
    }

    /**
     * @return the token of the tag name that starts at startIndex and ends at the first character
     * before endIndex that can't be in a tag name, or null if the name is no known tag
     */
    public static HtmlTagToken getHtmlTagToken(DataWrapper data, int startIndex, int endIndex) {
        int end = Math.min(endIndex, data.length());
        int i = Math.max(startIndex, 0);
        StringBuilder name = new StringBuilder(Math.max(end - i, 0));
        for (; i < end; i++) {
            char c = data.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                break;
            }
            name.append(c);
        }
        return BY_NAME.get(name.toString().toUpperCase(Locale.ENGLISH));
    }
}
