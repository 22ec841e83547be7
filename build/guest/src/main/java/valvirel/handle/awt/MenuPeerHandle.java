/*
 * Guest-side peer for a Menu, layered on MenuItemPeerHandle so a menu is also handled as a menu
 * item; separator, add and delete calls have empty bodies.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.peer.MenuPeer;

import valvirel.core.config.VMLog;

@Inaccessible public class MenuPeerHandle extends MenuItemPeerHandle implements MenuPeer {
	MenuPeerHandle(Menu target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void addSeparator() {}
	@Override public void addItem(MenuItem item) {}
	@Override public void delItem(int index) {}
}
