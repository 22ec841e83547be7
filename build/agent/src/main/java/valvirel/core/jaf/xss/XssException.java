package valvirel.core.jaf.xss;

import valvirel.core.lexer.Result;

/**
 * Thrown by {@link XssBackend#verify} when lexing found a syntax mutation; it carries the result
 * that the output is to get for the rest of the response.
 */
public class XssException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Result result;

    XssException(Result result) {
        super(String.valueOf(result));
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
