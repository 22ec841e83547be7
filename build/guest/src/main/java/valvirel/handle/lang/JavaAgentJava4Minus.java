/*
 * Minimal agent class: starting agents just constructs an instance, host transforms return null,
 * and bytecode lookups delegate to JavaAgentHooks.getBytecodeForClass.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.host.ClassLoaderProxy;

@Inaccessible
public final class JavaAgentJava4Minus {
    @KeepClassMember
    public static void loadAndStartAgents() {
        new JavaAgentJava4Minus();
    }

    public byte[] transformClassFromHost(String name, byte[] data, int off, int len, ClassLoaderProxy loader) {
        return null;
    }

    public byte[] getBytecodeForClass(Class clazz) {
        return valvirel.handle.lang.JavaAgentHooks.getBytecodeForClass(clazz);
    }


}
