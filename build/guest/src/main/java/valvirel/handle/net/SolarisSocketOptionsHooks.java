package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketException;

import jdk.net.SocketFlow;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.net.SolarisSocketOptionsBackend;

/**
 * Hooks for jdk.net.SolarisSocketOptions. Each instance keeps its own backend in tag.reference, and
 * every call is passed to that backend with the same fd and values.
 */
@Inaccessible
public final class SolarisSocketOptionsHooks {

    /**
     * Creates the backend on first use if the constructor hook did not store one, so a forwarded
     * call never sees a null reference.
     */
    private static SolarisSocketOptionsBackend getBackend(Tag tag) {
	if (tag.reference == null) {
	    setBackend(tag);
	}
	return (SolarisSocketOptionsBackend) tag.reference;
    }

    private static void setBackend(Tag tag) {
	tag.reference = SolarisSocketOptionsBackend.newInstance();
    }

    /**
     * Runs at construction and always replaces any backend already held in the tag.
     */
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/SolarisSocketOptions.<init>()V")
    public static void init(Tag tag, Object impl) {
	setBackend(tag);
    }

    @MethodHookFor(
	    override = false,
	    method = "jdk/net/SolarisSocketOptions.init0()V")
    public static void init0(Tag tag, Object impl) {
	getBackend(tag).init0();
    }

    /**
     * SocketExceptions thrown by the backend reach the caller unchanged.
     */
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/SolarisSocketOptions.setFlowOption0(IIJ)I")
    public static int setFlowOption0(Tag tag, Object impl, int fd, int priority, long bandwidth)
	    throws SocketException {
	return getBackend(tag).setFlowOption0(fd, priority, bandwidth);
    }

    /**
     * The guest flow goes to the host as its priority, bandwidth and status (by its position in
     * SocketFlow.Status); only the int result comes back, the guest flow is left as it is.
     */
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/SolarisSocketOptions.getFlowOption0(ILjdk/net/SocketFlow;)I")
    public static int getFlowOption0(Tag tag, Object impl, int fd, SocketFlow flow)
	    throws SocketException {
	return getBackend(tag).getFlowOption0(fd, flow.priority(), flow.bandwidth(),
		flow.status().ordinal());
    }

    @MethodHookFor(
	    override = false,
	    method = "jdk/net/SolarisSocketOptions.flowSupported0()Z")
    public static boolean flowSupported0(Tag tag, Object impl) {
	return getBackend(tag).flowSupported0();
    }

}
