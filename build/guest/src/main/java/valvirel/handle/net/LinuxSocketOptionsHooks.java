/*
 * Routes calls to the hooked LinuxSocketOptions methods to a LinuxSocketOptionsBackend kept in the
 * Tag's reference field. The constructor hook creates the backend. Every other hook fetches it
 * through getBackend, which creates one first when the reference is still null, so the hooks still
 * work for a tag whose constructor hook never ran. Getters and setters pass the file descriptor
 * and value straight through, and a SocketException thrown by the backend reaches the caller
 * unchanged.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketException;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.net.LinuxSocketOptionsBackend;

@Inaccessible
public final class LinuxSocketOptionsHooks {

    /**
     * Lazily creates the backend on first use. The cast assumes that nothing else stores an object
     * of a different type in tag.reference.
     */
    private static LinuxSocketOptionsBackend getBackend(Tag tag) {
	if (tag.reference == null) {
	    setBackend(tag);
	}
	return (LinuxSocketOptionsBackend) tag.reference;
    }
    
    /**
     * Overwrites whatever the tag held with a newly created backend instance.
     */
    private static void setBackend(Tag tag) {
	tag.reference = LinuxSocketOptionsBackend.newInstance();
    }
    
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.<init>()V")
    public static void init(Tag tag, Object impl) {
	// Installs a fresh backend even when an earlier getBackend call already created one for this
	// tag, so the older instance is dropped.
	setBackend(tag);
    }

    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.keepAliveOptionsSupported()Z")
    public static boolean keepAliveOptionsSupported(Tag tag, Object impl) {
	return getBackend(tag).keepAliveOptionsSupported();
    }

    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.setTcpkeepAliveProbes(II)V")
    public static void setTcpkeepAliveProbes(Tag tag, Object impl, int fd, int value)
	    throws SocketException {
	getBackend(tag).setTcpkeepAliveProbes(fd, value);
    }
    
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.setTcpKeepAliveTime(II)V")
    public static void setTcpKeepAliveTime(Tag tag, Object impl, int fd, int value)
	    throws SocketException {
	getBackend(tag).setTcpKeepAliveTime(fd, value);
    }

    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.setTcpKeepAliveIntvl(II)V")
    public static void setTcpKeepAliveIntvl(Tag tag, Object impl, int fd, int value)
	    throws SocketException {
	getBackend(tag).setTcpKeepAliveIntvl(fd, value);
    }
    
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.getTcpkeepAliveProbes(I)I")
    public static int getTcpkeepAliveProbes(Tag tag, Object impl, int fd)
	    throws SocketException {
	return getBackend(tag).getTcpkeepAliveProbes(fd);
    }
    
    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.getTcpKeepAliveTime(I)I")
    public static int getTcpKeepAliveTime(Tag tag, Object impl, int fd)
	    throws SocketException {
	return getBackend(tag).getTcpKeepAliveTime(fd);
    }

    @MethodHookFor(
	    override = false,
	    method = "jdk/net/LinuxSocketOptions.getTcpKeepAliveIntvl(I)I")
    public static int getTcpKeepAliveIntvl(Tag tag, Object impl, int fd)
	    throws SocketException {
	return getBackend(tag).getTcpKeepAliveIntvl(fd);
    }
    
}
