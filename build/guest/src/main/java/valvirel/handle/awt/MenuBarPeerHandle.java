package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.peer.MenuBarPeer;

/**
 * Peer for a MenuBar. The menu bar keeps its own menus, so adding and removing them here has no
 * effect.
 */
@Inaccessible
public final class MenuBarPeerHandle extends MenuComponentPeerHandle implements MenuBarPeer {
	MenuBarPeerHandle(final MenuBar target) {
		super(target);
	}

	@Override public void addMenu(final Menu m) {}
	@Override public void delMenu(final int index) {}
	@Override public void addHelpMenu(final Menu m) {}
}
