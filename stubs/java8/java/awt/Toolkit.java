/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose static
 * lightweightMarker field (the shared peer of lightweight components) JDK 17 no longer has.
 * Signatures only: every body throws. The guest library compiles against it; at run time the guest
 * JRE provides the real class.
 */
package java.awt;

import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.LightweightPeer;

/** Java 8 base of the AWT toolkits: the members the guest library calls. */
public abstract class Toolkit {

	public static LightweightPeer lightweightMarker;

	public Toolkit() {
	}

	public static Toolkit getDefaultToolkit() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static String getProperty(String key, String defaultValue) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public abstract ColorModel getColorModel() throws HeadlessException;

	public abstract FontMetrics getFontMetrics(Font font);

	public abstract Image createImage(ImageProducer producer);

	public abstract boolean prepareImage(Image image, int width, int height, ImageObserver observer);

	public abstract int checkImage(Image image, int width, int height, ImageObserver observer);

	public boolean getLockingKeyState(int keyCode) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setLockingKeyState(int keyCode, boolean on) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
