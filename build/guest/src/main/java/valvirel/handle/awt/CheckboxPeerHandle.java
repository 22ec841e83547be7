/*
 * Checkbox peer layered on ComponentPeerHandle. Its constructor passes the target up and then
 * calls VMLog.__assert with false, and its three setters keep no state.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.peer.CheckboxPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class CheckboxPeerHandle extends ComponentPeerHandle implements CheckboxPeer {
	CheckboxPeerHandle(final Checkbox target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public void setState(final boolean state) { /* todo */ }
	@Override public void setCheckboxGroup(final CheckboxGroup g) { /* todo */ }
	@Override public void setLabel(final String label) { /* todo */ }
}
