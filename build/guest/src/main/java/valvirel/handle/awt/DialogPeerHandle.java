/*
 * Dialog peer built on WindowPeerHandle and left non-final. FileDialogPeerHandle extends it. The
 * constructor passes the target up and then calls VMLog.__assert with false.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Dialog;
import java.awt.peer.DialogPeer;
import java.util.List;

import valvirel.core.config.VMLog;

@Inaccessible
public class DialogPeerHandle extends WindowPeerHandle implements DialogPeer {
	DialogPeerHandle(final Dialog target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public void setTitle(final String title) { /* todo */ }
	@Override public void setResizable(final boolean resizeable) { /* todo */ }
	@Override public void blockWindows(final List list) { /* todo */ }
}
