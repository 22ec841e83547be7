/*
 * Inserts CSRF tokens into HTML as the lexer reports pieces of each tag. For a, frame and iframe
 * tags, the href or src value is read as a URL, and if the injector accepts it for GET, a token is
 * injected into that value in place. For form tags, the action and method values are collected in
 * a FormTagAttributeStore over several callbacks. At the tag end, the injector adds a hidden input
 * when both values are present and the action is injectable. activeTagAttribute carries state from
 * consumeAttributeName to the value callback that follows it, so names must be reported before
 * their values.
 */
package valvirel.core.lexer.html.consumer;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;
import valvirel.core.lexer.html.model.FormTagAttributeStore;
import valvirel.core.lexer.html.model.TagAttribute;
import valvirel.core.lexer.html.token.HtmlAttributeToken;
import valvirel.core.lexer.html.token.HtmlTagToken;

/**
 * CSRF consumer.
 *
 */
@Inaccessible
public class CsrfConsumer extends HtmlTagConsumer {

    /**
     * These four instances are only markers for the attribute whose value comes next; this class
     * reads their names, not their initial values.
     */
    private final TagAttribute srcTagAttribute = new TagAttribute(HtmlAttributeToken.SRC, "");
    private final TagAttribute hrefTagAttribute = new TagAttribute(HtmlAttributeToken.HREF, "");
    private final TagAttribute actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
    private final TagAttribute methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");

    private final CSRFInjector csrfInjector;

    private FormTagAttributeStore formTagStore;
    /**
     * Null means the next attribute value is ignored; it is set when a wanted attribute name is
     * seen and cleared once that value is handled.
     */
    private TagAttribute activeTagAttribute;

    public CsrfConsumer(HtmlTagLexer lexer, CSRFInjector csrfInjector) {
        super(lexer);
        formTagStore = new FormTagAttributeStore();
        this.csrfInjector = csrfInjector;
    }

    /**
     * Lets code in this package set the pending attribute directly, without going through
     * consumeAttributeName.
     */
    void setActiveTagAttribute(TagAttribute activeTagAttribute) {
        this.activeTagAttribute = activeTagAttribute;
    }

    TagAttribute getActiveTagAttribute() {
        return activeTagAttribute;
    }

    /**
     * Replaces the store that consumeAttributeValue, consumeTagEnd and reset work on.
     */
    void setFormTagAttributeStore(FormTagAttributeStore formTagStore) {
        this.formTagStore = formTagStore;
    }

    @Override
    public Result consumeAttributeName(DataWrapper data, int startIndex, int endIndex) {
        // When no tag is active, activeTagAttribute is left as it was.
        HtmlTagToken activeTagToken = lexer.getActiveTagToken();

        if (activeTagToken != null) {
            switch (activeTagToken) {
                case FORM:
                    final String actionAttribute = "action";
                    final String methodAttribute = "method";

                    // The two checks cannot both match, because the names differ in length; each
                    // match flags the attribute in the store so the form check at the tag end can
                    // see it.
                    if (isAttributeName(data, startIndex, endIndex, actionAttribute)) {
                        formTagStore.setActionTagAttributeFound(true);
                        activeTagAttribute = actionTagAttribute;
                    }

                    if (isAttributeName(data, startIndex, endIndex, methodAttribute)) {
                        formTagStore.setMethodTagAttributeFound(true);
                        activeTagAttribute = methodTagAttribute;
                    }
                    break;

                case FRAME: // intentional fall-through
                case IFRAME:
                    final String srcAttribute = "src";

                    if (isAttributeName(data, startIndex, endIndex, srcAttribute)) {
                        activeTagAttribute = srcTagAttribute;
                    }
                    break;

                case A:
                    final String hrefAttribute = "href";

                    if (isAttributeName(data, startIndex, endIndex, hrefAttribute)) {
                        activeTagAttribute = hrefTagAttribute;
                    }
                    break;

                // Any other tag clears the pending attribute, so its values are never used as
                // URLs.
                default:
                    // If any new tags are to be added, add here
                    activeTagAttribute = null;
                    break;
            }
        }

        return Result.PASS;
    }

    /**
     * Whether the attribute name in [startIndex, endIndex) is name as a whole, ignoring case. The
     * length test keeps a longer name such as "actionx" from matching by its prefix.
     */
    private static boolean isAttributeName(DataWrapper data, int startIndex, int endIndex, String name) {
        return endIndex - startIndex == name.length() && data.matchIgnoreCase(startIndex, name) > 0;
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        return consumeAttributeValue(data, startIndex, endIndex);
    }

    /**
     * For a quoted value such as "/a" spanning [10, 14), the range becomes [11, 13), which is just
     * /a.
     */
    @Override
    public Result consumeQuotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        // Exclude the single or double quotes
        return consumeAttributeValue(data, startIndex + 1, endIndex - 1);
    }

    /**
     * Dispatches on the pending attribute: link and frame URLs are handled at once, while form
     * values are only stored until consumeTagEnd.
     */
    private Result consumeAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        if (activeTagAttribute != null) {

            switch (activeTagAttribute.getAttributeName()) {
                case HREF:
                case SRC:
                    String url = data.toString(startIndex, endIndex);
                    if (csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, url)) {
                        csrfInjector.injectCSRFTokenForGet(data, startIndex, endIndex);
                    }
                    // Clearing the marker means any later value in the same tag is ignored until
                    // another wanted name is seen.
                    activeTagAttribute.reset();
                    activeTagAttribute = null;
                    break;

                case METHOD:
                    // The raw method text is kept; it is resolved to a CSRFHttpMethod only in
                    // isFormInjectable.
                    formTagStore.setMethodTagAttributeValue(data.toString(startIndex, endIndex));
                    activeTagAttribute = null;
                    break;

                case ACTION:
                    formTagStore.setActionTagAttributeValue(data.toString(startIndex, endIndex));
                    activeTagAttribute = null;
                    break;

                default:
                    // If any new attributes are to be added, add here
                    break;
            }
        }

        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(DataWrapper data, int startIndex, int endIndex) {
        // Only the end of a form tag can trigger an injection, and the hidden input uses the
        // stored method string.
        if (lexer.getActiveTagToken() == HtmlTagToken.FORM) {
            if (isFormInjectable(formTagStore)) {
                String httpMethod = formTagStore.getMethodAttribute().getAttributeValue();
                csrfInjector.injectCSRFTokenAsHiddenInput(data, httpMethod);
            }
        }

        // This runs at every tag end, so one form's action and method never carry over to the next
        // tag.
        formTagStore.reset();
        return Result.PASS;
    }

    @Override
    public void reset() {
        formTagStore.reset();
    }

    /**
     * Returns false if either stored value is null; otherwise the method text is resolved and the
     * injector decides on the action URL.
     */
    private boolean isFormInjectable(FormTagAttributeStore store) {
        String methodValue = store.getMethodAttribute().getAttributeValue();
        String actionValue = store.getActionAttribute().getAttributeValue();

        return methodValue != null
            && actionValue != null
            && csrfInjector.isInjectableFormUrl(CSRFHttpMethod.resolve(methodValue), actionValue);
    }
}
