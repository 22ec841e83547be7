/*
 * Frame peer built on WindowPeerHandle. The constructor passes the target up and then calls
 * VMLog.__assert with false. The setters keep no state, getState returns 0 and getBoundsPrivate
 * returns null, so nothing set through this peer can be read back.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.peer.FramePeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class FramePeerHandle extends WindowPeerHandle implements FramePeer {
	FramePeerHandle(final Frame target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public void setTitle(final String title) { /* todo */ }
	@Override public void setMenuBar(final MenuBar mb) { /* todo */ }
	@Override public void setResizable(final boolean resizeable) { /* todo */ }
	@Override public void setState(final int state) { /* todo */ }
	@Override public int getState() { return 0; /* todo */ }
	@Override public void setMaximizedBounds(final Rectangle bounds) { /* todo */ }
	@Override public void setBoundsPrivate(final int x, final int y, final int width, final int height) { /* todo */ }
	@Override public Rectangle getBoundsPrivate() { return null; /* todo */ }
	@Override public void emulateActivation(final boolean activate) { /* todo */ }

	public void setIconImage(final Image image) { /* todo */ }
}
