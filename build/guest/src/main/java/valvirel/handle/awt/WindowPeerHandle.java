/*
 * Acts as the window-level peer for AWT windows in this guest, adding the WindowPeer operations on
 * top of ContainerPeerHandle. Every operation here returns without acting on any window, and
 * requestWindowFocus answers false, so callers see a focus request as not granted.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.peer.WindowPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public class WindowPeerHandle extends ContainerPeerHandle implements WindowPeer {

    WindowPeerHandle(Window target) {
        super(target);
        VMLog.__assert(false, "not implemented yet");
    }

    @Override
    public void toFront() {

    }

    @Override
    public void toBack() {

    }

    public void setAlwaysOnTop(boolean value) {

    }

    @Override
    public void updateFocusableWindowState() {

    }

    /**
     * Returning false reports the focus request as refused, and no focus state is kept in this
     * class.
     */
    public boolean requestWindowFocus() {
        return false;
    }

    @Override
    public void setModalBlocked(Dialog blocker, boolean blocked) {

    }

    @Override
    public void updateMinimumSize() {

    }

    @Override
    public void updateIconImages() {

    }

    @Override
    public void setOpacity(float opacity) {

    }

    @Override
    public void setOpaque(boolean isOpaque) {

    }

    public void updateWindow(BufferedImage backBuffer) {

    }

    @Override
    public void updateWindow() {

    }

    @Override
    public void repositionSecurityWarning() {

    }

    @Override
    public void updateAlwaysOnTopState() {

    }

    public void updateAlwaysOnTop() {

    }

}
