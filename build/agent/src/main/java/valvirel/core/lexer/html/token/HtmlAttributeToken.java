package valvirel.core.lexer.html.token;

import sylara.unsafe.Inaccessible;

/**
 * The HTML attribute names whose values the CSRF consumer reads.
 */
@Inaccessible
public enum HtmlAttributeToken {
    SRC, HREF, ACTION, METHOD
}
