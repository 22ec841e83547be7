package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.MenuComponent;
import java.awt.peer.MenuComponentPeer;

/**
 * Base of the menu peer handles. There is no native menu behind a guest menu component, so
 * disposing it and setting its font have no effect. The target is kept for the subclasses.
 */
@Inaccessible
public class MenuComponentPeerHandle implements MenuComponentPeer {
	final MenuComponent target;

	MenuComponentPeerHandle(final MenuComponent target) {
		this.target = target;
	}

	@Override public void dispose() {}
	@Override public void setFont(final Font f) {}
}
