/*
 * Guest-side base peer shared by TextAreaPeerHandle and TextFieldPeerHandle: editable, text, caret
 * and selection setters have empty bodies, getText and getInputMethodRequests return null, and
 * position queries return 0.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.im.InputMethodRequests;
import java.awt.peer.TextComponentPeer;

import valvirel.core.config.VMLog;

@Inaccessible public class TextComponentPeerHandle extends ComponentPeerHandle implements TextComponentPeer {
	TextComponentPeerHandle(TextComponent target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void setEditable(boolean editable) {}
	@Override public String getText() { return null; }
	@Override public void setText(String text) {}
	@Override public int getSelectionStart() { return 0; }
	@Override public int getSelectionEnd() { return 0; }
	@Override public void select(int start, int end) {}
	@Override public void setCaretPosition(int pos) { }
	@Override public int getCaretPosition() { return 0; }
	public int getIndexAtPoint(int x, int y) { return 0; }
	public Rectangle getCharacterBounds(int i) { return null; }
	public long filterEvents(long filter) { return 0; }
	@Override public InputMethodRequests getInputMethodRequests() { return null; }
}
