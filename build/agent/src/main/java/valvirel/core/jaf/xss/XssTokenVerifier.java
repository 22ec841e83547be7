/*
 * Classifies HTML tags and attribute names found by the lexer. Tags are checked against a fixed
 * allow set, attribute names against a case-insensitive deny list, and event handlers by their
 * common prefix. The event-name list is validated when the class loads, and its shortest and
 * longest name lengths are recorded then. Attribute spans are given as a start index and an end
 * index into a DataWrapper, and the span length is their difference.
 */
package valvirel.core.jaf.xss;

import java.util.EnumSet;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.html.token.HtmlTagToken;

public class XssTokenVerifier {

    /**
     * isTagSafe accepts only the enum constants listed here; any other tag, and null, are reported
     * as not safe.
     */
    private static final EnumSet<HtmlTagToken> WHITELIST_OF_TAG_NAMES = EnumSet.of(
                                                                                          /* no <head>, <title>, <style> in user-generated content */
            HtmlTagToken.ADDRESS, // Body content sectioning elements
            HtmlTagToken.P, HtmlTagToken.HR, HtmlTagToken.PRE, HtmlTagToken.BLOCKQUOTE, HtmlTagToken.OL,
            HtmlTagToken.UL, HtmlTagToken.LI, HtmlTagToken.DL, HtmlTagToken.DT, HtmlTagToken.DD, HtmlTagToken.FIGURE,
            HtmlTagToken.FIGCAPTION, HtmlTagToken.DIV, HtmlTagToken.MAIN, HtmlTagToken.A, // inline text elements
            HtmlTagToken.EM, HtmlTagToken.STRONG, HtmlTagToken.SMALL, HtmlTagToken.S, HtmlTagToken.CITE,
            HtmlTagToken.Q, HtmlTagToken.DFN, HtmlTagToken.ABBR, HtmlTagToken.DATA, HtmlTagToken.TIME, HtmlTagToken.CODE,
            HtmlTagToken.VAR, HtmlTagToken.SAMP, HtmlTagToken.KBD, HtmlTagToken.SUB, HtmlTagToken.SUP, HtmlTagToken.I,
            HtmlTagToken.B, HtmlTagToken.U, HtmlTagToken.MARK, HtmlTagToken.RUBY, HtmlTagToken.RB, HtmlTagToken.RT,
            HtmlTagToken.RTC, HtmlTagToken.RP, HtmlTagToken.BDI, HtmlTagToken.BDO, HtmlTagToken.SPAN, HtmlTagToken.BR,
            HtmlTagToken.WBR, HtmlTagToken.TABLE, // tables
            HtmlTagToken.CAPTION, HtmlTagToken.COLGROUP, HtmlTagToken.COL, HtmlTagToken.TBODY, HtmlTagToken.THEAD,
            HtmlTagToken.TFOOT, HtmlTagToken.TR, HtmlTagToken.TD, HtmlTagToken.TH,
            HtmlTagToken.H1, HtmlTagToken.H2, HtmlTagToken.H3, HtmlTagToken.H4, HtmlTagToken.H5, HtmlTagToken.H6);

    /**
     * Names are lowercase and matched ignoring case, so an attribute spelled SRC or Href in the
     * data is flagged the same as src or href.
     */
    private static final String[] ATTRIBUTE_BLACKLIST_NAMES = new String[]{
            "async",
            "autocomplete",
            "autoplay",
            "crossorigin",
            "href",
            "integrity",
            "src",
            "srcset",
            "target",
            "text",
            "type"};

    private static final String JS_EVENT_BLACKLIST_COMMON_PREFIX = "on";
    /**
     * Every entry must begin with the common prefix; otherwise the static initializer below stops
     * the class from loading.
     */
    private static final String[] JS_EVENT_BLACKLIST_NAMES = new String[]{
            "onabort", "onafterprint", "onauxclick", "onbeforeinput", "onbeforematch", "onbeforeprint", "onbeforeunload",
            "onblur", "oncancel", "oncanplay", "oncanplaythrough", "onchange", "onclick", "onclose", "oncontextmenu",
            "oncontextrestored", "oncopy", "oncuechange", "oncut", "ondblclick", "ondrag", "ondragend", "ondragenter",
            "ondragexit", "ondragleave", "ondragover", "ondragstart", "ondrop", "ondurationchange", "onemptied",
            "onended", "onerror", "onfocus", "onformdata", "onhashchange", "oninput", "oninvalid", "onkeydown",
            "onkeypress", "onkeyup", "onlanguagechange", "onload", "onloadeddata", "onloadedmetadata", "onloadend",
            "onloadstart", "onmessage", "onmousedown", "onmouseenter", "onmouseleave", "onmousemove", "onmouseout",
            "onmouseover", "onmouseup", "onoffline", "ononline", "onpagehide", "onpageshow", "onpaste", "onpause",
            "onplay", "onplaying", "onpopstate", "onprogress", "onratechange", "onreadystatechange", "onrejectionhandled",
            "onreset", "onresize", "onscroll", "onscrolled", "onseeked", "onseeking", "onselect", "onshow", "onslotchange",
            "onstalled", "onstorage", "onsubmit", "onsuspend", "ontimeupdate", "ontoggle", "onunhandledrejection",
            "onunload", "onvolumechange", "onwaiting", "onwheel", /* non-standard obsolete event name */"onmousewheel"
    };
    /**
     * Computed in the static block; for the names listed they are 5, from oncut, and 20, from
     * onunhandledrejection.
     */
    private static final int SHORTEST_JS_EVENT_BLACKLIST_NAME;
    private static final int LONGEST_JS_EVENT_BLACKLIST_NAME;

    static {
        int shortest = Integer.MAX_VALUE;
        int longest = 0;
        for (String name : JS_EVENT_BLACKLIST_NAMES) {
            // A name without the prefix throws here, and because this runs during class
            // initialization, the class fails to load.
            if (!name.startsWith(JS_EVENT_BLACKLIST_COMMON_PREFIX)) {
                throw new IllegalArgumentException("Each attribute name has to have a common prefix");
            }
            int length = name.length();
            if (length < shortest) {
                shortest = length;
            }
            if (length > longest) {
                longest = length;
            }
        }

        SHORTEST_JS_EVENT_BLACKLIST_NAME = shortest;
        LONGEST_JS_EVENT_BLACKLIST_NAME = longest;
    }

    public boolean isTagSafe(HtmlTagToken token) {
        return WHITELIST_OF_TAG_NAMES.contains(token);
    }

    public boolean isUnsafeAttribute(DataWrapper data, int fromIndex, int toIndex) {
        // The end index acts as exclusive: a span from 4 to 7 has length 3, so src is the only
        // entry that can match.
        return containsIgnoreCase(ATTRIBUTE_BLACKLIST_NAMES, toIndex - fromIndex, data, fromIndex);
    }

    public boolean isUnsafeEventHandler(DataWrapper data, int fromIndex, int toIndex) {
        int length = toIndex - fromIndex;
        // A span of two characters or fewer cannot be an event handler, since it holds at most the
        // bare prefix.
        if (length <= JS_EVENT_BLACKLIST_COMMON_PREFIX.length()) {
            return false;
        }

        // Any longer name that starts with on in any case is treated as an event handler, listed
        // or not: onfoo, with length 5, passes both checks and returns true.
        if (JS_EVENT_BLACKLIST_COMMON_PREFIX.length() != data.matchIgnoreCase(fromIndex, JS_EVENT_BLACKLIST_COMMON_PREFIX)) {
            return false;
        }

        return true;
    }

    private boolean containsIgnoreCase(String[] attributeNameArray, int attributeLength, DataWrapper data,
                                       int fromIndex) {

        for (String attribute : attributeNameArray) {
            // Equal length plus a match reported over the whole entry amounts to exact equality
            // ignoring case, so srcset never matches a three-character span.
            if (attribute.length() == attributeLength
                    && data.matchIgnoreCase(fromIndex, attribute) == attributeLength) {
                return true;
            }
        }
        return false;
    }
}
