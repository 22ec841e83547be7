/*
 * Enter hook on java.util.AbstractSet.hashCode that tells the shared deserialization backend the
 * call happened, passing the method's signature string, and then returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

public class AbstractSetHooks {

    private static DeserialBackend getDeserialBackend() {
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(override = false,
            method = "java/util/AbstractSet.hashCode()I")
    public static Action abstractSet_hashCode(Tag tag,
            Object              targetInstance) {

        getDeserialBackend().hashCodeInvoked("java.util.AbstractSet.hashCode()");

        return Action.NOP;
    }
}
