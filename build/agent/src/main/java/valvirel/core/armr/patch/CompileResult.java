package valvirel.core.armr.patch;

/**
 * Holds the result of a compilation.
 */
public class CompileResult {

  /** Represents the result of a failed compilation. */
  public static final CompileResult FAILED = new CompileResult(true, 0);

  /** Whether an error occurred during compilation. */
  private final boolean hasCompilationErrors;
  /** Identifier to uniquely identify the patch on the jump table. */
  private final long patchKey;

  /**
   * Constructs the result for successful compilation.
   *
   * @param patchKey the patch key for successful recompilation.
   */
  public CompileResult(long patchKey) {
    // A successful result; the key comes from the jump table allocation.
    this(false, patchKey);
  }

  /** Constructs the result object with the specified status of compilation.
   *
   * @param hasCompilationErrors whether a compiling error occurred during
   *        the compilation of the current function.
   * @param patchKey the key of created patch.
   */
  private CompileResult(boolean hasCompilationErrors, long patchKey) {
    this.hasCompilationErrors = hasCompilationErrors;
    this.patchKey = patchKey;
  }

  /**
   * Returns whether an error occurred during the compilation.
   *
   * @return whether an error occurred during the compilation.
   */
  public boolean hasCompilationErrors() {
    return hasCompilationErrors;
  }

  /**
   * Returns the patch key for successful compilation.
   *
   * @return the patch key for successful compilation.
   */
  public long getPatchKey() {
    return patchKey;
  }

  @Override
  public String toString() {
    return (hasCompilationErrors?
            "FAILED"
            : "SUCCESS with key="+patchKey);
  }
}
