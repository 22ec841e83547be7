/*
 * Guest-side peer for a ScrollPane on ContainerPeerHandle: both scrollbar sizes read as 0, and
 * position, resize, increment and value calls have empty bodies.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Adjustable;
import java.awt.ScrollPane;
import java.awt.peer.ScrollPanePeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class ScrollPanePeerHandle extends ContainerPeerHandle implements ScrollPanePeer {
	/**
	 * Package-private constructor, so only code in valvirel.handle.awt can create this peer.
	 */
	ScrollPanePeerHandle(ScrollPane target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public int getHScrollbarHeight() { return 0;}
	@Override public int getVScrollbarWidth() { return 0; }
	@Override public void setScrollPosition(int x, int y) {}
	@Override public void childResized(int width, int height) {}
	@Override public void setUnitIncrement(Adjustable adjustable, int i) {}
	@Override public void setValue(Adjustable adjustable, int i) {}
}
