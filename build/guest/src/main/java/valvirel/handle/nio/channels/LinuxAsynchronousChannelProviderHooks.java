/*
 * Linux form of the Unix asynchronous channel provider hooks. It names
 * sun.nio.ch.LinuxAsynchronousChannelProvider as the guest provider. It builds EPollPort groups
 * without running their constructor and links each one to a host AsynchronousChannelGroupBackend
 * through the group's Tag, which getBackendFromPort reads back.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

@Inaccessible
public final class LinuxAsynchronousChannelProviderHooks extends UnixAsynchronousChannelProviderHooks {

	private static final String LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.LinuxAsynchronousChannelProvider";
	private static ObjectAccess<AsynchronousChannelGroup> asyncChannelGroupAccess;
	private static FieldAccess groupProviderFieldAccess;

	@Override
	String getGuestProviderName() {
		return LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME;
	}

	/**
	 * Hooks EPollPort.shutdownHandlerTasks on Oracle 7 and 8 under Linux and returns Action.NOP on
	 * every call, without reading the tag or the group.
	 */
	@EnterHookFor(
		override = false,
		method = "sun/nio/ch/EPollPort.shutdownHandlerTasks()V",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = OSInfo.LINUX
	)
	public static Action shutdownHandlerTasks(Tag tag, AsynchronousChannelGroup impl) {
		return Action.NOP;
	}

	/**
	 * allocateInstance skips the constructor, so the provider field of AsynchronousChannelGroup
	 * must be set here by hand. Both accessors are created on first use.
	 */
	@Override
	AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider provider, AsynchronousChannelGroupBackend backend) {
		if (asyncChannelGroupAccess == null) {
			asyncChannelGroupAccess = new ObjectAccess<AsynchronousChannelGroup>(
				BuiltInSelfTest.IO,
				"sun.nio.ch.EPollPort"
			);
		}
		Object groupObject = asyncChannelGroupAccess.allocateInstance();
		if (groupProviderFieldAccess == null) {
			groupProviderFieldAccess = new FieldAccess(
				BuiltInSelfTest.IO,
				"java/nio/channels/AsynchronousChannelGroup.provider"
			);
		}
		groupProviderFieldAccess.setObject(
			groupObject,
			provider
		);
		// The backend must be stored in the tag before the group is returned, because
		// getBackendFromPort reads it from there.
		Tag tag = TagAccessor.getTag(groupObject);
		tag.reference = backend;
		return (AsynchronousChannelGroup) groupObject;
	}

	/**
	 * Returns whatever the port's tag holds. A tag holding another type throws ClassCastException.
	 */
	@Override
	AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup port) {
		return (AsynchronousChannelGroupBackend) TagAccessor.getTag(port).reference;
	}

}
