/*
 * Enter hook on java.util.IdentityHashMap.hashCode that reports the call, identified by its method
 * signature string, to the shared deserialization backend and then returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

public class IdentityHashMapHooks {

    private static DeserialBackend getDeserialBackend() {
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(override = false,
            method = "java/util/IdentityHashMap.hashCode()I")
    public static Action identityHashMap_hashCode(Tag tag,
            Object                    targetInstance) {

        getDeserialBackend().hashCodeInvoked("java.util.IdentityHashMap.hashCode()");

        return Action.NOP;
    }
}
