/*
 * Canvas peer built on ComponentPeerHandle for a given Canvas.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Canvas;
import java.awt.GraphicsConfiguration;
import java.awt.peer.CanvasPeer;

import valvirel.core.config.VMLog;

@Inaccessible
public final class CanvasPeerHandle extends ComponentPeerHandle implements CanvasPeer {
  CanvasPeerHandle(Canvas owner) {
    super(owner);
    VMLog.__assert(false, "not implemented yet");
  }

  /**
   * Returns null for any requested configuration, so callers never get a configuration back from
   * this peer.
   */
  @Override
  public GraphicsConfiguration getAppropriateGraphicsConfiguration(
      GraphicsConfiguration gc) {
    return null;
  }
}
