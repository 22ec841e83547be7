/*
 * Guest-side peer for a TextArea, built on TextComponentPeerHandle; insert and replace calls do
 * nothing and every size query returns null.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.peer.TextAreaPeer;

import valvirel.core.config.VMLog;

@Inaccessible public final class TextAreaPeerHandle extends TextComponentPeerHandle implements TextAreaPeer {
	TextAreaPeerHandle(TextArea target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}
	@Override public void insert(String text, int pos) {}
	@Override public void replaceRange(String text, int start, int end) {}
	@Override public Dimension getPreferredSize(int rows, int columns) { return null; }
	@Override public Dimension getMinimumSize(int rows, int columns) { return null; }
	public void insertText(String text, int pos) {}
	public void replaceText(String text, int start, int end) {}
	public Dimension preferredSize(int rows, int columns) { return null; }
	public Dimension minimumSize(int rows, int columns) { return null; }
}
