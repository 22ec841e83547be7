package valvirel.core.lexer.html.model;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer.html.token.HtmlAttributeToken;

/**
 * One attribute of the tag being lexed: its name and its value, which {@link #reset} sets back to
 * the value it was built with.
 */
@Inaccessible
public final class TagAttribute {

    private final HtmlAttributeToken attributeName;
    private final String defaultValue;
    private String attributeValue;

    public TagAttribute(HtmlAttributeToken attributeName, String defaultValue) {
        this.attributeName = attributeName;
        this.defaultValue = defaultValue;
        this.attributeValue = defaultValue;
    }

    public HtmlAttributeToken getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void reset() {
        attributeValue = defaultValue;
    }
}
