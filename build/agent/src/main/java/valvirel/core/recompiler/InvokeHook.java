package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

/**
 * Contains information about a hook method that is placed at each call site
 * instead of a call to the hooked method.
 */
@Inaccessible
public class InvokeHook extends Hook {

    // rejected caller class name prefixes
    private ArrayList<String> rejectList;

    public InvokeHook(final String hookClass,
            final String hookMethod, final String hookDescriptor) {

        super(hookClass, hookMethod, hookDescriptor);

        // A descriptor that isActionDescriptor accepts is refused with unsupportedOperation.
        if(isActionDescriptor(hookDescriptor)) {
            throw RecompilerError.unsupportedOperation();
        }
    }

    /**
     * Inhibits the application of this hook if the caller class matches
     * the given name, or the given prefix when it ends with '*'.
     */
    public void rejectCaller(String callerPrefix) {
        // Names are stored in internal form, so "a.b.C" and "a/b/C" are the same entry; duplicates
        // are dropped.
        callerPrefix = callerPrefix.replace('.', '/');

        if(this.rejectList == null) {
            this.rejectList = new ArrayList<>(4);
        }

        if(!this.rejectList.contains(callerPrefix)) {
            this.rejectList.add(callerPrefix);
        }
    }

    /**
     * Determines if this hook can be applied to the calls from
     * the given caller class.
     * @param callerClass caller class.
     * @return <code>true</code> if this hook applies to the calls
     * from the given caller class.
     */
    public boolean acceptCaller(final String callerClass) {
        // A null caller is always accepted.
        if(callerClass == null) {
            return true;
        }

        // Calls from the hook class itself are never redirected, so a hook that calls the original
        // method does not land back in itself.
        if(getHookClass().equals(callerClass)) {
            return false;
        }

        if(this.rejectList != null) {
            for(int i = 0, len = this.rejectList.size(); i < len; i++) {
                String rejectPrefix = this.rejectList.get(i);

                if(rejectPrefix.endsWith("*")) {
                    int endIndex = rejectPrefix.length() - 1;
                    if(callerClass.regionMatches(0, rejectPrefix, 0, endIndex)) {
                        return false;
                    }
                } else if(callerClass.equals(rejectPrefix)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @param descriptor hook method's descriptor.
     * @return <code>true</code> if the given descriptor ends with the action return type.
     */
    @Override()
    protected boolean isCompatibleActionDescriptor(String descriptor) {
        return descriptor.endsWith(ActionHook.ACTION_RETURN);
    }

}
