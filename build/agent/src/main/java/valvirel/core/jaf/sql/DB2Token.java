/*
 * Token kinds produced by the DB2 tokenizer. The three Token queries classify them as comments, as
 * unknown, or as unquoted kinds whose end is found by character class rather than by a closing
 * quote.
 */
package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

@Inaccessible
enum DB2Token implements Token
{
    LENGTH_ONE_DELIMITER,

    LENGTH_TWO_DELIMITER,

    SINGLE_LINE_COMMENT,

    MULTI_LINE_COMMENT,

    STRING_LITERAL,
    HEX_LITERAL,
    UNICODE_LITERAL,

    /**
     * Covers both the N'..' and G'..' forms.
     */
    GSTRING_LITERAL,
    UGSTRING_LITERAL,
    UCS2STRING_LITERAL,

    NUMERIC_LITERAL,

    IDENTIFIER,
    QUOTED_IDENTIFIER,

    HOST_VARIABLE,

    UNKNOWN_TOKEN;

    @Override
    public boolean isComment()
    {
        return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
    }

    @Override
    public boolean isUnknownToken()
    {
        return this == UNKNOWN_TOKEN;
    }

    @Override
    public boolean isUnquotedTokenType()
    {
        return this == NUMERIC_LITERAL || this == IDENTIFIER;
    }
}
