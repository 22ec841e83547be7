/*
 * FontPeer whose constructor ignores name and style and calls VMLog.__assert with false.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.peer.FontPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class FontPeerHandle implements FontPeer {
	FontPeerHandle(final String name, final int style) {
		VMLog.__assert(false, "not implemented yet");
	}
}
