/*
 * Builds AsynchronousChannelGroup objects for AIX and links each one to a host
 * AsynchronousChannelGroupBackend. newUnixPort allocates the guest group object, writes the
 * provider into its provider field and stores the backend in the object's tag, and
 * getBackendFromPort reads the backend back from that tag. The two accessors it uses are created
 * on its first call and kept in static fields for every later call. Hooks on AixPollPort's static
 * init, eventSize and offset methods answer without their own bodies running, and
 * shutdownHandlerTasks is given an enter hook that returns Action.NOP.
 */
package valvirel.handle.nio.channels;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.AIX;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

@Inaccessible
@SuppressWarnings("unused")
public final class AixAsynchronousChannelProviderHooks extends UnixAsynchronousChannelProviderHooks {

	/**
	 * Returned by getGuestProviderName as the provider class this subclass answers for.
	 */
	private static final String AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME =
			"sun.nio.ch.AixAsynchronousChannelProvider";

	/**
	 * Null until the first newUnixPort call, then fixed to whichever pool-port class was found
	 * supported.
	 */
	private static ObjectAccess<AsynchronousChannelGroup> asyncChannelGroupAccess;
	/**
	 * Null until the first newUnixPort call and reused afterwards.
	 */
	private static FieldAccess groupProviderFieldAccess;

	@Override
	String getGuestProviderName() {
		return AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME;
	}

	@EnterHookFor(
			override = false, method = "sun/nio/ch/AixPollPort.shutdownHandlerTasks()V",
			jre = { ORACLE_7, ORACLE_8 }, os = AIX
	)
	public static Action shutdownHandlerTasks(Tag tag, AsynchronousChannelGroup impl) {
		return Action.NOP;
	}

	//
	// AixPollPort methods
	//
	@MethodHookFor(
			override = false, method = "sun/nio/ch/AixPollPort.init()V",
			jre = { ORACLE_7, ORACLE_8 }, os = AIX
	)
	public static void init(Tag tag, Class<?> ignore) {

	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AixPollPort.eventSize()I",
			jre = { ORACLE_7, ORACLE_8 }, os = AIX
	)
	public static int eventSize(Tag tag, Class<?> ignore) {
		// eventSize, eventsOffset, reventsOffset and fdOffset all answer -1 here.
		return -1;
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AixPollPort.eventsOffset()I",
			jre = { ORACLE_7, ORACLE_8 }, os = AIX
	)
	public static int eventsOffset(Tag tag, Class<?> ignore) {
		return -1;
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AixPollPort.reventsOffset()I",
			jre = { ORACLE_7, ORACLE_8 }, os = AIX
	)
	public static int reventsOffset(Tag tag, Class<?> ignore) {
		return -1;
	}

	@MethodHookFor(
			override = false, method = "sun/nio/ch/AixPollPort.fdOffset()I",
			jre = { ORACLE_7, ORACLE_8 }, os = AIX
	)
	public static int fdOffset(Tag tag, Class<?> ignore) {
		return -1;
	}

	@Override
	AsynchronousChannelGroup newUnixPort(
			AsynchronousChannelProvider provider, AsynchronousChannelGroupBackend backend)
	{
		// The class choice is made only once, so the EPollPort-or-AixPollPort decision holds for
		// the rest of the run.
		if (asyncChannelGroupAccess == null) {
			asyncChannelGroupAccess = new ObjectAccess<>(IO, "sun.nio.ch.EPollPort");
			// fall back to AixPollPort when EPollPort is not available
			if (!asyncChannelGroupAccess.isSupported()) {
				asyncChannelGroupAccess = new ObjectAccess<>(IO, "sun.nio.ch.AixPollPort");
			}
		}
		if (groupProviderFieldAccess == null) {
			groupProviderFieldAccess = new FieldAccess(
					IO, "java/nio/channels/AsynchronousChannelGroup.provider");
		}
		// The provider field is set and the backend attached before the group is returned, so no
		// caller gets a group that lacks either.
		AsynchronousChannelGroup groupObject = asyncChannelGroupAccess.allocateInstance();
		groupProviderFieldAccess.setObject(groupObject, provider);
		TagAccessor.getTag(groupObject).reference = backend;
		return groupObject;
	}

	@Override
	AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup port) {
		// The cast only holds for groups built by newUnixPort; a group whose tag reference is not
		// a backend throws ClassCastException here.
		return (AsynchronousChannelGroupBackend)TagAccessor.getTag(port).reference;
	}
}
