/*
 * Abstract hook that reports whether a backend is supported and sets up its undo transformer;
 * NO_DYNATRACE_BACKEND reports unsupported and does nothing.
 */
package valvirel.core.dynatrace;

public abstract class DynatraceBackendWrapper {
  public static final DynatraceBackendWrapper NO_DYNATRACE_BACKEND = new DynatraceBackendWrapper() {
    @Override
    public boolean isSupported() {
      return false;
    }

    @Override
    public void initUndoTransformer() {}
  };

  public abstract boolean isSupported();

  public abstract void initUndoTransformer();
}
