/*
 * Holds the hook's target class in '/' form, but getTargetClass throws a recompiler error when
 * called on a CompoundMethodHookInfo instance.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

@Inaccessible
abstract class HookInfo {
    public static final int UNKNOWN_ACCESS_FLAGS = -1;

    protected final String targetClass;

    protected HookInfo(String targetClass) {
        this.targetClass = targetClass.replace('.', '/');
    }

    public final String getTargetClass() {
        if (this.getClass() == CompoundMethodHookInfo.class)
            throw RecompilerError.invalidState();
        else
            return targetClass;
    }
}
