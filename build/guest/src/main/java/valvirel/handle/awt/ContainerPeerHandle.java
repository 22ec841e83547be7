/*
 * Container peer layered on ComponentPeerHandle and declared non-final. Its constructor passes the
 * target up and then calls VMLog.__assert with false. The validate and layout bracket calls do
 * nothing, the boolean queries return false, and both insets methods return null.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Container;
import java.awt.Insets;
import java.awt.peer.ContainerPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public class ContainerPeerHandle extends ComponentPeerHandle implements ContainerPeer {
	ContainerPeerHandle(final Container target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public Insets getInsets() { return null; }
	@Override public void beginValidate() { /* todo */ }
	@Override public void endValidate() { /* todo */ }
	@Override public void beginLayout() { /* todo */ }
	@Override public void endLayout() { /* todo */ }
	public boolean isPaintPending() { return false; /* todo */ }
	public void restack() { /* todo */ }
	public boolean isRestackSupported() { return false; /* todo */ }
	public Insets insets() { return null; /* todo */ }
	public void cancelPendingPaint(final int x, final int y, final int w, final int h) { /* todo */ }
}
