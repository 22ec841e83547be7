package valvirel.core.lexer;

import sylara.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

/**
 * The outcome of lexing a piece of output: it passes unchanged, it needs more data (incomplete),
 * it was rewritten (the lexed data replaces it), or tainted input changed its syntax.
 */
@Inaccessible
public final class Result {

    /**
     * The data passes unchanged.
     */
    public static final Result PASS = new Result(true, false, false, false, null, null, -1);

    /**
     * True if the data passes unchanged.
     */
    public final boolean pass;
    /**
     * True if the data ends inside a token, so more data is needed to decide.
     */
    public final boolean incomplete;
    private final boolean syntaxMutation;
    private final boolean modified;
    private final String lexedData;
    private final TaintData[] taintData;
    private final int mutationIndex;

    private Result(boolean pass, boolean incomplete, boolean syntaxMutation, boolean modified, String lexedData,
            TaintData[] taintData, int mutationIndex) {
        this.pass = pass;
        this.incomplete = incomplete;
        this.syntaxMutation = syntaxMutation;
        this.modified = modified;
        this.lexedData = lexedData;
        this.taintData = taintData;
        this.mutationIndex = mutationIndex;
    }

    /**
     * Tainted input changed the syntax of the data at index.
     */
    public static Result syntaxMutation(DataWrapper data, int index) {
        return new Result(false, false, true, false, data.toString(), data.getTaintData(), index);
    }

    /**
     * The outcome of lexing data that changed no syntax: PASS, unless the data was rewritten (its
     * text is then written instead of the original) or is incomplete.
     */
    public static Result lexed(DataWrapper data, boolean incomplete) {
        if (!data.isModified() && !incomplete) {
            return PASS;
        }
        return new Result(false, incomplete, false, data.isModified(), data.toString(), data.getTaintData(), -1);
    }

    /**
     * A syntax mutation that a rule lets through: the lexed data is written as it is.
     */
    public static Result makeNotMutationWithClonedData(Result result) {
        TaintData[] clonedTaintData = result.taintData == null ? null : result.taintData.clone();
        return new Result(false, false, false, true, result.lexedData, clonedTaintData, -1);
    }

    public boolean isSyntaxMutation() {
        return syntaxMutation;
    }

    /**
     * @return true if the lexed data is to be written instead of the data given to the lexer
     */
    public boolean isModified() {
        return modified;
    }

    public String getLexedData() {
        return lexedData;
    }

    public TaintData[] getTaintData() {
        return taintData;
    }

    @Override
    public String toString() {
        if (pass) {
            return "PASS";
        }
        return (syntaxMutation ? "SYNTAX_MUTATION at " + mutationIndex : modified ? "MODIFIED" : "INCOMPLETE");
    }
}
