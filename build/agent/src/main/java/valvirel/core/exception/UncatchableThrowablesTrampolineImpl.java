/*
 * Unwraps an InvocationTargetException to its target, then rethrows that throwable unchecked if it
 * is an UncatchableThrowable; any other throwable makes the method return normally.
 */
package valvirel.core.exception;

import java.lang.reflect.InvocationTargetException;

import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.trampolines.UncatchableThrowablesTrampoline;
import valvirel.core.utils.ThrowableUtils;

public class UncatchableThrowablesTrampolineImpl extends UncatchableThrowablesTrampoline
{
  @Override
  protected void evaluateImpl(Throwable t) {
    // Only one level of wrapping is removed before the check.
    if (t instanceof InvocationTargetException) {
      t = ((InvocationTargetException)t).getTargetException();
    }
    if (t instanceof UncatchableThrowable) {
      ThrowableUtils.rethrowAsUncheckedException(t);
    }
  }
}
