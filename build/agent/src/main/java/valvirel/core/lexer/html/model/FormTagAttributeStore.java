package valvirel.core.lexer.html.model;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer.html.token.HtmlAttributeToken;

/**
 * The action and method attributes of the form tag being lexed. A form without a method attribute
 * is sent with GET; a form without an action attribute keeps a null action value.
 */
@Inaccessible
public final class FormTagAttributeStore {

    private final TagAttribute actionAttribute = new TagAttribute(HtmlAttributeToken.ACTION, null);
    private final TagAttribute methodAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");
    private boolean actionTagAttributeFound;
    private boolean methodTagAttributeFound;

    public TagAttribute getActionAttribute() {
        return actionAttribute;
    }

    public TagAttribute getMethodAttribute() {
        return methodAttribute;
    }

    public void setActionTagAttributeFound(boolean found) {
        this.actionTagAttributeFound = found;
    }

    public void setMethodTagAttributeFound(boolean found) {
        this.methodTagAttributeFound = found;
    }

    public void setActionTagAttributeValue(String value) {
        actionAttribute.setAttributeValue(value);
    }

    public void setMethodTagAttributeValue(String value) {
        methodAttribute.setAttributeValue(value);
    }

    public void reset() {
        actionAttribute.reset();
        methodAttribute.reset();
        actionTagAttributeFound = false;
        methodTagAttributeFound = false;
    }
}
