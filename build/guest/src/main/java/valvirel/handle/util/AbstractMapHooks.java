/*
 * Enter hook on java.util.AbstractMap.hashCode that reports the call, named by its method
 * signature string, to the shared deserialization backend and then returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

public class AbstractMapHooks {

    private static DeserialBackend getDeserialBackend() {
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(override = false,
            method = "java/util/AbstractMap.hashCode()I")
    public static Action abstractMap_hashCode(Tag tag,
            Object                targetInstance) {

        getDeserialBackend().hashCodeInvoked("java.util.AbstractMap.hashCode()");

        return Action.NOP;
    }
}
