/*
 * Base for the handlers the HTML tag lexer calls as it reads a tag. Each consume method receives
 * the data and the index range of one piece (the '<', name, attribute name, value, tag end or
 * close tag) and returns a Result. By default every consume method returns PASS, so a subclass
 * overrides only the events it needs. reset is abstract, so each subclass decides what state it
 * clears.
 */
package valvirel.core.lexer.html.consumer;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;

/**
 * An abstract consumer that is used to define the customized processing consumers.
 *
 */
@Inaccessible
public abstract class HtmlTagConsumer {

    /**
     * Subclasses query this for the tag token the lexer is currently inside.
     */
    protected final HtmlTagLexer lexer;

    public HtmlTagConsumer(HtmlTagLexer lexer) {
        this.lexer = lexer;
    }

    public Result consumeStartTag(DataWrapper data, int startIndex) {
        return Result.PASS;
    }

    public Result consumeTagName(DataWrapper data, int startIndex, int endIndex) {
        return Result.PASS;
    }

    public Result consumeAttributeName(DataWrapper data, int startIndex, int endIndex) {
        return Result.PASS;
    }

    public Result consumeUnquotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        return Result.PASS;
    }

    public Result consumeQuotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        return Result.PASS;
    }

    public Result consumeTagEnd(DataWrapper data, int startIndex, int endIndex) {
        return Result.PASS;
    }

    public Result consumeCloseTag(DataWrapper data, int startIndex, int endIndex) {
        return Result.PASS;
    }

    public abstract void reset();
}
