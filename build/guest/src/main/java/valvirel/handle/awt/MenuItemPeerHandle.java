/*
 * Guest-side AWT peer for a MenuItem, built on MenuComponentPeerHandle; its label, enabled-state,
 * enable and disable calls have empty bodies and change nothing.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.MenuItem;
import java.awt.peer.MenuItemPeer;

import valvirel.core.config.VMLog;

@Inaccessible public class MenuItemPeerHandle extends MenuComponentPeerHandle implements MenuItemPeer {
	MenuItemPeerHandle(MenuItem target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void setLabel(String label) {}
	@Override public void setEnabled(boolean b) {}
	public void enable() {}
	public void disable() {}
}
