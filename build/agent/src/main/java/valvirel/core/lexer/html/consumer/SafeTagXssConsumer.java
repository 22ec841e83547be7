/*
 * Relaxes StrictXssConsumer for tags that XssTokenVerifier deems safe. On those tags, tainted text
 * passes unless its taint edges break the tag's structure, such as a '>' whose taint differs from
 * its '<'. Tags that are not safe, and unsafe attributes or event handlers, get the strict checks
 * of the superclass. consumeStartTag and consumeTagName record whether the '<' and the tag name
 * are tainted, and later callbacks compare against those flags. Because of this, the start tag
 * must be consumed before its name, and the name before its attributes. The inherited isTagClosed,
 * set by '/>' or a close tag, controls whether reset clears the flags.
 */
package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.jaf.xss.XssTokenVerifier;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlTagLexer;
import valvirel.core.lexer.html.token.HtmlTagToken;
import valvirel.core.tainting.TaintSource;

public class SafeTagXssConsumer extends StrictXssConsumer {

    private boolean isStartTagTainted;
    private boolean isTagNameTainted;
    private final XssTokenVerifier safeTokenVerifier = new XssTokenVerifier();

    public SafeTagXssConsumer(HtmlTagLexer lexer, Set<TaintSource> sources) {
        super(lexer, sources);
        this.isStartTagTainted = false;
        this.isTagClosed = false;
    }

    /**
     * Flags are cleared only after a tag has closed, so a reset in the middle of a tag keeps the
     * '<' and name taint for the checks still to come.
     */
    @Override
    public void reset() {
        if (isTagClosed) {
            isStartTagTainted = false;
            isTagNameTainted = false;
            isTagClosed = false;
        }
    }

    @Override
    public Result consumeStartTag(DataWrapper data, int startIndex) {
        // The '<' taint is only recorded here, not reported, because whether it matters depends on
        // the tag, which is known only once the name is read.
        isStartTagTainted = data.isTainted(startIndex, taintSources);
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper data, int startIndex, int endIndex) {
        // Recorded even for safe tags, because consumeAttributeName uses it.
        isTagNameTainted = data.checkAtLeastOneTainted(startIndex, endIndex, taintSources);
        if (safeTokenVerifier.isTagSafe(lexer.getActiveTagToken())) {
            return Result.PASS;
        }
        // A tag that is not safe gets the strict check of its '<', just before the name
        return (isStartTagTainted
            ? Result.syntaxMutation(data, startIndex - 1)
            : super.consumeTagName(data, startIndex, endIndex));
    }

    @Override
    public Result consumeAttributeName(DataWrapper data, int startIndex, int endIndex) {
        // Strict handling applies unless the tag is safe and the attribute is neither an unsafe
        // attribute nor an unsafe event handler.
        if (!(safeTokenVerifier.isTagSafe(lexer.getActiveTagToken())
            && !safeTokenVerifier.isUnsafeAttribute(data, startIndex, endIndex)
            && !safeTokenVerifier.isUnsafeEventHandler(data, startIndex, endIndex))) {

            return super.consumeAttributeName(data, startIndex, endIndex);
        }
        // Untainted '<' with a tainted tag name and a fully tainted attribute name
        if (!isStartTagTainted
            && isTagNameTainted
            && data.checkFullyTainted(startIndex, endIndex, taintSources)) {
            return Result.syntaxMutation(data, startIndex);
        }
        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(DataWrapper data, int startIndex, int endIndex) {
        if (safeTokenVerifier.isTagSafe(lexer.getActiveTagToken())) {
            // A single-character end is '>'; when a close tag has been seen, the span from the
            // preceding "</" to the end must be either untainted or wholly tainted. For example,
            // in </b> with only "b>" tainted, the span is partly tainted and is reported.
            if (endIndex - startIndex == 1) { // '>'
                if (isTagClosed) { // Start processing on </'start-tag'
                    int closeTag = data.lastIndexOf("</", startIndex);
                    return (closeTag != -1
                        && data.checkAtLeastOneTainted(closeTag, endIndex, taintSources)
                        && !data.checkFullyTainted(closeTag, endIndex, taintSources)

                            ? Result.syntaxMutation(data, startIndex)
                            : Result.PASS);
                } else if ((isStartTagTainted && !data.isTainted(startIndex, taintSources))
                        || (!isStartTagTainted && data.isTainted(startIndex, taintSources))) {
                    return Result.syntaxMutation(data, startIndex);
                }
            } else if (endIndex - startIndex == 2)  { // '/>'
                // The closed flag is set before the taint check, so reset still clears the flags
                // even when a mutation is reported.
                isTagClosed = true;
                // The taint of '/>' must match the taint of '<'
                if ((isStartTagTainted && !data.checkFullyTainted(startIndex, endIndex, taintSources))
                    || (!isStartTagTainted
                        && data.checkAtLeastOneTainted(startIndex, endIndex, taintSources))) {

                    return Result.syntaxMutation(data, startIndex);
                }
            }
        } else {
            // Tags that are not safe get the strict rule that any tainted character in the tag end
            // is a mutation.
            return super.consumeTagEnd(data, startIndex, endIndex);
        }
        return Result.PASS;
    }

    @Override
    public Result consumeCloseTag(DataWrapper data, int startIndex, int endIndex) {
        isTagClosed = true;

        // The name is read between "</" and ">"; for "</b>" at [0, 4), that is the range [2, 3).
        return (safeTokenVerifier.isTagSafe(HtmlTagToken.getHtmlTagToken(data, startIndex + 2, endIndex - 1))
            ? Result.PASS
            : super.consumeCloseTag(data, startIndex, endIndex));
    }
}
