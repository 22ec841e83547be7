/*
 * Guest-side peer for a Panel that adds nothing to ContainerPeerHandle beyond the PanelPeer type
 * and a package-private constructor.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Panel;
import java.awt.peer.PanelPeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class PanelPeerHandle extends ContainerPeerHandle implements PanelPeer {
	PanelPeerHandle(Panel target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
}
