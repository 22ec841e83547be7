package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.AWTEvent;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.PaintEvent;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;

import sun.awt.CausedFocusEvent;
import sun.java2d.pipe.Region;

/**
 * Base of the component peer handles. There is no native window behind a guest component, so
 * drawing, bounds, buffer and focus calls have no effect; images and font metrics come from the
 * default toolkit. The target component is kept for the subclasses.
 */
@Inaccessible
public class ComponentPeerHandle implements ComponentPeer {
	final Component target;

	ComponentPeerHandle(final Component target) {
		this.target = target;
	}

	@Override public boolean isObscured() { return false; }
	@Override public boolean canDetermineObscurity() { return false; }
	@Override public void setVisible(final boolean v) {}
	@Override public void setEnabled(final boolean e) {}
	@Override public void paint(final Graphics g) {}
	@Override public void print(final Graphics g) {}
	@Override public void setBounds(final int x, final int y, final int width, final int height, final int op) {}
	@Override public void handleEvent(final AWTEvent e) {}
	@Override public void coalescePaintEvent(final PaintEvent e) {}
	@Override public Point getLocationOnScreen() { return target.getLocation(); }
	@Override public Dimension getPreferredSize() { return target.getSize(); }
	@Override public Dimension getMinimumSize() { return target.getSize(); }
	@Override public ColorModel getColorModel() { return getToolkit().getColorModel(); }
	@Override public Toolkit getToolkit() { return Toolkit.getDefaultToolkit(); }
	@Override public Graphics getGraphics() { return null; }
	@SuppressWarnings("deprecation")
	@Override public FontMetrics getFontMetrics(final Font font) { return getToolkit().getFontMetrics(font); }
	@Override public void dispose() {}
	@Override public void setForeground(final Color c) {}
	@Override public void setBackground(final Color c) {}
	@Override public void setFont(final Font f) {}
	@Override public void updateCursorImmediately() {}
	@Override public boolean requestFocus(final Component lightweightChild, final boolean temporary,
			final boolean focusedWindowChangeAllowed, final long time, final CausedFocusEvent.Cause cause) {
		return false;
	}
	@Override public boolean isFocusable() { return false; }
	@Override public Image createImage(final ImageProducer producer) { return getToolkit().createImage(producer); }
	@Override public Image createImage(final int width, final int height) { return null; }
	@Override public VolatileImage createVolatileImage(final int width, final int height) { return null; }
	@Override public boolean prepareImage(final Image img, final int w, final int h, final ImageObserver o) {
		return getToolkit().prepareImage(img, w, h, o);
	}
	@Override public int checkImage(final Image img, final int w, final int h, final ImageObserver o) {
		return getToolkit().checkImage(img, w, h, o);
	}
	@Override public GraphicsConfiguration getGraphicsConfiguration() { return null; }
	@Override public boolean handlesWheelScrolling() { return false; }
	@Override public void createBuffers(final int numBuffers, final BufferCapabilities caps) {}
	@Override public Image getBackBuffer() { return null; }
	@Override public void flip(final int x1, final int y1, final int x2, final int y2,
			final BufferCapabilities.FlipContents flipAction) {}
	@Override public void destroyBuffers() {}
	@Override public void reparent(final ContainerPeer newContainer) {}
	@Override public boolean isReparentSupported() { return false; }
	@Override public void layout() {}
	@Override public void applyShape(final Region shape) {}
	@Override public void setZOrder(final ComponentPeer above) {}
	@Override public boolean updateGraphicsData(final GraphicsConfiguration gc) { return false; }
}
