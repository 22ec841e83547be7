/*
 * Compile-only signature stand-in for the Java 8 form of this interface, which JDK 17 changed
 * (getToolkit, createImage(ImageProducer), prepareImage and checkImage are gone there, and
 * requestFocus takes another cause type). The guest library compiles against it; at run time the
 * guest JRE provides the real interface.
 */
package java.awt.peer;

import java.awt.AWTEvent;
import java.awt.AWTException;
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

import sun.awt.CausedFocusEvent;
import sun.java2d.pipe.Region;

/** Java 8 peer interface of a component. */
public interface ComponentPeer {
	int SET_LOCATION = 1;
	int SET_SIZE = 2;
	int SET_BOUNDS = 3;
	int SET_CLIENT_SIZE = 4;
	int RESET_OPERATION = 5;
	int NO_EMBEDDED_CHECK = (1 << 14);
	int DEFAULT_OPERATION = SET_BOUNDS;

	boolean isObscured();
	boolean canDetermineObscurity();
	void setVisible(boolean v);
	void setEnabled(boolean e);
	void paint(Graphics g);
	void print(Graphics g);
	void setBounds(int x, int y, int width, int height, int op);
	void handleEvent(AWTEvent e);
	void coalescePaintEvent(PaintEvent e);
	Point getLocationOnScreen();
	Dimension getPreferredSize();
	Dimension getMinimumSize();
	ColorModel getColorModel();
	Toolkit getToolkit();
	Graphics getGraphics();
	FontMetrics getFontMetrics(Font font);
	void dispose();
	void setForeground(Color c);
	void setBackground(Color c);
	void setFont(Font f);
	void updateCursorImmediately();
	boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed,
			long time, CausedFocusEvent.Cause cause);
	boolean isFocusable();
	Image createImage(ImageProducer producer);
	Image createImage(int width, int height);
	VolatileImage createVolatileImage(int width, int height);
	boolean prepareImage(Image img, int w, int h, ImageObserver o);
	int checkImage(Image img, int w, int h, ImageObserver o);
	GraphicsConfiguration getGraphicsConfiguration();
	boolean handlesWheelScrolling();
	void createBuffers(int numBuffers, BufferCapabilities caps) throws AWTException;
	Image getBackBuffer();
	void flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction);
	void destroyBuffers();
	void reparent(ContainerPeer newContainer);
	boolean isReparentSupported();
	void layout();
	void applyShape(Region shape);
	void setZOrder(ComponentPeer above);
	boolean updateGraphicsData(GraphicsConfiguration gc);
}
