/*
 * Guest-side MouseInfoPeer whose queries report nothing: fillPointWithCoords leaves the point as
 * it is and returns 0, and isWindowUnderMouse returns false for any window.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Point;
import java.awt.Window;
import java.awt.peer.MouseInfoPeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class MouseInfoPeerHandle implements MouseInfoPeer {
	MouseInfoPeerHandle() {
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public int fillPointWithCoords(Point point) { return 0; }
	@Override public boolean isWindowUnderMouse(Window w) { return false; }
}
