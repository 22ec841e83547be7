/*
 * Choice peer layered on ComponentPeerHandle. The constructor passes the target up and then calls
 * VMLog.__assert with false. addItem sits next to the annotated overrides as an extra public
 * method without @Override.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Choice;
import java.awt.peer.ChoicePeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class ChoicePeerHandle extends ComponentPeerHandle implements ChoicePeer {
	ChoicePeerHandle(final Choice target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public void add(final String item, final int index) { /* todo */ }
	@Override public void remove(final int index) { /* todo */ }
	@Override public void removeAll() { /* todo */ }
	@Override public void select(final int index) { /* todo */ }
	public void addItem(final String item, final int index) { /* todo */ }
}
