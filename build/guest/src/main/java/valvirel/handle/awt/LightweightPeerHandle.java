package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Component;
import java.awt.peer.LightweightPeer;

/**
 * The marker peer that the toolkit shares among all lightweight components; it adds nothing to
 * the component peer handle.
 */
@Inaccessible
public final class LightweightPeerHandle extends ComponentPeerHandle implements LightweightPeer {
	LightweightPeerHandle(final Component target) {
		super(target);
	}
}
