package valvirel.core.env;

import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * The toString of any receiver for the virtualized agent, where every hooked toString call comes
 * here: string builders and buffers go through their trampolines so that the new String gets
 * their taint; any other object uses its own toString.
 */
public final class ToStringSupport
{
    private ToStringSupport() {
    }

    public static String toString(Object object) {
        if(object instanceof StringBuilder) {
            return FastStringBuilderTrampoline.toString((StringBuilder) object);
        }
        if(object instanceof StringBuffer) {
            return FastStringBufferTrampoline.toString((StringBuffer) object);
        }
        return object.toString();
    }
}
