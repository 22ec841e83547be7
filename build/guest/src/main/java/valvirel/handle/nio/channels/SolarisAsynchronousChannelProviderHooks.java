/*
 * Solaris variant of the Unix asynchronous-channel provider hooks. It names the Solaris provider
 * class, and through hooks it makes SolarisEventPort.shutdownHandlerTasks return Action.NOP on
 * Oracle 7 and 8 and gives init an empty body on Oracle 7. newUnixPort allocates a
 * SolarisEventPort, sets its provider field and stores the host group backend in the object's tag,
 * which getBackendFromPort reads back.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

@Inaccessible
public final class SolarisAsynchronousChannelProviderHooks extends UnixAsynchronousChannelProviderHooks {
    private static final String SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.SolarisAsynchronousChannelProvider";

    /**
     * Created on the first newUnixPort call and reused afterwards.
     */
    private static ObjectAccess<AsynchronousChannelGroup> asyncChannelGroupAccess;

    @Override
    String getGuestProviderName() {
        return SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME;
    }

    /**
     * Entry hook for Oracle 7 and 8 on Solaris; it ignores its arguments and returns Action.NOP.
     */
    @EnterHookFor(override = false,
        method = "sun/nio/ch/SolarisEventPort.shutdownHandlerTasks()V",
        jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.SOLARIS)
    public static Action shutdownHandlerTasks(Tag tag, AsynchronousChannelGroup impl) {
        return Action.NOP;
    }

    /**
     * Method hook for Oracle 7 on Solaris with an empty body.
     */
    @MethodHookFor(override = false,
        method = "sun/nio/ch/SolarisEventPort.init()V",
        jre = {JREInfo.ORACLE_7}, os = OSInfo.SOLARIS)
    public static void SolarisEventPort_init(Tag tag, Class<?> ignore) {
    }

    /**
     * Accessor for AsynchronousChannelGroup.provider, created on the first newUnixPort call.
     */
    private static FieldAccess providerFieldAccess;

    @Override
    AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider provider,
        AsynchronousChannelGroupBackend backend)
    {
        // allocate a guest port
        if (asyncChannelGroupAccess == null) {
            asyncChannelGroupAccess = new ObjectAccess<AsynchronousChannelGroup>(  // initialize lazily
                BuiltInSelfTest.IO, "sun.nio.ch.SolarisEventPort");
        }
        Object groupObject = asyncChannelGroupAccess.allocateInstance();

        // set group.provider field
        if (providerFieldAccess == null) {
            providerFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "java/nio/channels/AsynchronousChannelGroup.provider");
        }
        providerFieldAccess.setObject(groupObject, provider);

        // attach the host group to the port
        Tag tag = TagAccessor.getTag(groupObject);
        // getBackendFromPort casts this same tag reference back, so it expects ports made here.
        tag.reference = backend;

        return (AsynchronousChannelGroup) groupObject;
    }

    @Override
    AsynchronousChannelGroupBackend getBackendFromPort(
        AsynchronousChannelGroup port)
        {
        return (AsynchronousChannelGroupBackend) TagAccessor.getTag(port).reference;
    }
}
