/*
 * Button peer built on ComponentPeerHandle for a given Button; setLabel discards the label it
 * receives.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Button;
import java.awt.peer.ButtonPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class ButtonPeerHandle extends ComponentPeerHandle implements ButtonPeer {
  ButtonPeerHandle(Button owner) {
    super(owner);
    VMLog.__assert(false, "not implemented yet");
  }

  @Override
  public void setLabel(String label) {
  }
}
