/*
 * Enter hook on java.util.Hashtable.hashCode that passes the method's signature string to the
 * shared deserialization backend as a hashCode call, then returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

public class HashtableHooks {

    private static DeserialBackend getDeserialBackend() {
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(override = false,
            method = "java/util/Hashtable.hashCode()I")
    public static Action hashtable_hashCode(Tag tag,
            Object              targetInstance) {

        getDeserialBackend().hashCodeInvoked("java.util.Hashtable.hashCode()");

        return Action.NOP;
    }
}
