/*
 * Guest-side peer for a Scrollbar on ComponentPeerHandle; setting values, line increment or page
 * increment has an empty body, so nothing is stored.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Scrollbar;
import java.awt.peer.ScrollbarPeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class ScrollbarPeerHandle extends ComponentPeerHandle implements ScrollbarPeer {
	ScrollbarPeerHandle(Scrollbar target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void setValues(int value, int visible, int minimum, int maximum) {}
	@Override public void setLineIncrement(int l) {}
	@Override public void setPageIncrement(int l) {}
}
