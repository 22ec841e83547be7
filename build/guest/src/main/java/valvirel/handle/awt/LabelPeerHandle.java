package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Label;
import java.awt.peer.LabelPeer;

/**
 * Peer for a Label. The label keeps its own text and alignment, so setting them here has no effect.
 */
@Inaccessible
public final class LabelPeerHandle extends ComponentPeerHandle implements LabelPeer {
	LabelPeerHandle(final Label target) {
		super(target);
	}

	@Override public void setText(final String label) {}
	@Override public void setAlignment(final int alignment) {}
}
