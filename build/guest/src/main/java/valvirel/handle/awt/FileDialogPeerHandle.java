/*
 * File dialog peer built on DialogPeerHandle. Constructing one calls VMLog.__assert twice, once in
 * the DialogPeerHandle constructor that super runs and once here.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.FileDialog;
import java.awt.peer.FileDialogPeer;
import java.io.FilenameFilter;

import valvirel.core.config.VMLog;

@Inaccessible
public final class FileDialogPeerHandle extends DialogPeerHandle implements FileDialogPeer {
	FileDialogPeerHandle(final FileDialog target) {
		super(target);
		VMLog.__assert(false, "not implemented yet");
	}

	@Override public void setFile(final String file) { /* todo */ }
	@Override public void setDirectory(final String dir) { /* todo */ }
	@Override public void setFilenameFilter(final FilenameFilter filter) { /* todo */ }
}
