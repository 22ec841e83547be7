/*
 * Guest-side peer for a TextField on TextComponentPeerHandle; echo-character changes do nothing
 * and both size queries return null.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.peer.TextFieldPeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class TextFieldPeerHandle extends TextComponentPeerHandle implements TextFieldPeer {
	TextFieldPeerHandle(TextField target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void setEchoChar(char echoChar) {}
	@Override public Dimension getPreferredSize(int cols) { return null; }
	@Override public Dimension getMinimumSize(int cols) { return null; }
	public void setEchoCharacter(char echoChar) {}
	public Dimension preferredSize(int cols) { return null; }
	public Dimension minimumSize(int cols) { return null; }
}
