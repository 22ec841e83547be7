/*
 * Enter hook on java.util.EnumMap.hashCode that reports the call by its signature string to the
 * shared deserialization backend, then returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

public class EnumMapHooks {

    private static DeserialBackend getDeserialBackend() {
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(override = false,
            method = "java/util/EnumMap.hashCode()I")
    public static Action enumMap_hashCode(Tag tag,
            Object             targetInstance) {

        getDeserialBackend().hashCodeInvoked("java.util.EnumMap.hashCode()");

        return Action.NOP;
    }
}
