/*
 * Peer for a CheckboxMenuItem built on MenuItemPeerHandle. The constructor hands the target to the
 * superclass and then calls VMLog.__assert with a false condition.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.CheckboxMenuItem;
import java.awt.peer.CheckboxMenuItemPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class CheckboxMenuItemPeerHandle extends MenuItemPeerHandle implements CheckboxMenuItemPeer {
	CheckboxMenuItemPeerHandle(final CheckboxMenuItem target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public void setState(final boolean t) { /* todo */ }
}
