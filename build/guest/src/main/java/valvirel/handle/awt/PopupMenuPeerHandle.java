/*
 * Guest-side peer for a PopupMenu extending MenuPeerHandle; construction runs through
 * MenuPeerHandle and MenuItemPeerHandle, and show has an empty body.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Event;
import java.awt.PopupMenu;
import java.awt.peer.PopupMenuPeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class PopupMenuPeerHandle extends MenuPeerHandle implements PopupMenuPeer {
	PopupMenuPeerHandle(PopupMenu target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void show(Event e) {}
}
