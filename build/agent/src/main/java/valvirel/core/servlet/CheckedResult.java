package valvirel.core.servlet;

/**
 * What a servlet output proxy does with one write after the HTML verifier checked it.
 */
enum CheckedResult {
  /** the write goes to the output as it is */
  ALLOWED,
  /** the lexed data was already written in place of the write */
  CONSUMED,
  /** the lexer holds the data until more arrives */
  BUFFERED,
  /** the write is refused */
  DENIED;

  boolean isAllowed() {
    return this == ALLOWED;
  }

  boolean isConsumed() {
    return this == CONSUMED;
  }

  boolean isDenied() {
    return this == DENIED;
  }
}
