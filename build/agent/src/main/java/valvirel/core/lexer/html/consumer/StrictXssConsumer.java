/*
 * Reports a syntax mutation whenever data from the given taint sources forms HTML tag structure. A
 * tainted '<', or any tainted character in a tag name, attribute name, tag end or close tag,
 * yields Result.syntaxMutation at the start of that piece. Attribute values may be tainted, as
 * long as the taint does not run past their bounds into further markup. The only state is
 * isTagClosed, and reset leaves it as it is.
 */
package valvirel.core.lexer.html.consumer;

import sylara.unsafe.Inaccessible;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;
import valvirel.core.tainting.TaintSource;

/**
 * Strict XSS consumer.
 *
 */
@Inaccessible
public class StrictXssConsumer extends HtmlTagConsumer {

    protected final Set<TaintSource> taintSources;
    /**
     * Set by '/>' or a close tag; this class never clears it, and subclasses read and reset it.
     */
    protected boolean isTagClosed;

    public StrictXssConsumer(HtmlTagLexer lexer, Set<TaintSource> sources) {
        super(lexer);
        this.taintSources = sources;
    }

    @Override
    public void reset() { }

    @Override
    public Result consumeStartTag(DataWrapper data, int startIndex) {
        return (data.isTainted(startIndex, taintSources)
            ? Result.syntaxMutation(data, startIndex)
            : Result.PASS);
    }

    @Override
    public Result consumeTagName(DataWrapper data, int startIndex, int endIndex) {
        return (data.checkAtLeastOneTainted(startIndex, endIndex, taintSources)
            ? Result.syntaxMutation(data, startIndex)
            : Result.PASS);
    }

    @Override
    public Result consumeAttributeName(DataWrapper data, int startIndex, int endIndex) {
        return (data.checkAtLeastOneTainted(startIndex, endIndex, taintSources)
            ? Result.syntaxMutation(data, startIndex)
            : Result.PASS);
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        // If the character after an unquoted value is tainted whitespace, the whitespace is
        // skipped; when the next character is tainted too, the taint has gone on past the value.
        // For example, a value followed by tainted " onload" is reported.
        if (LexerUtils.isWhitespace(data, endIndex)
                && data.isTainted(endIndex, taintSources)) {

            int nonWhitespaceIndex = LexerUtils.skipWhitespace(data, endIndex + 1);

            if (data.isTainted(nonWhitespaceIndex, taintSources)) {
                return Result.syntaxMutation(data, startIndex);
            }
        }
        return Result.PASS;
    }

    /**
     * The range passed keeps the opening quote at startIndex, so it runs from that quote to the
     * last character of the value.
     */
    @Override
    public Result consumeQuotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        // endIndex - 1 excludes the closing quote
        return (data.checkTaintedBounds(startIndex, endIndex - 1, taintSources)
            ? Result.syntaxMutation(data, startIndex)
            : Result.PASS);
    }

    @Override
    public Result consumeTagEnd(DataWrapper data, int startIndex, int endIndex) {
        // A two-character end is '/>', which closes the tag just as a separate close tag does.
        if (endIndex - startIndex == 2) {
            isTagClosed = true;
        }

        return (data.checkAtLeastOneTainted(startIndex, endIndex, taintSources)
            ? Result.syntaxMutation(data, startIndex)
            : Result.PASS);
    }

    @Override
    public Result consumeCloseTag(DataWrapper data, int startIndex, int endIndex) {
        isTagClosed = true;

        return (data.checkAtLeastOneTainted(startIndex, endIndex, taintSources)
            ? Result.syntaxMutation(data, startIndex)
            : Result.PASS);
    }
}
