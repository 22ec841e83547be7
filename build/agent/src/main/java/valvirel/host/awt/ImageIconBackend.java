/*
 * Wraps a Swing ImageIcon built from a host image object and reports its load status and size.
 * loadImage is the only way to get an instance, and it first casts its argument to Image through
 * ObjectAccess.
 */
package valvirel.host.awt;

import java.awt.Image;

import javax.swing.ImageIcon;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ObjectAccess;

/**
 * Host-side image icon
 */
public final class ImageIconBackend {
    private static final ObjectAccess<Image> imageAccess =
        new ObjectAccess<Image>(BuiltInSelfTest.AWT, Image.class);

    private ImageIcon imageIcon;

    /**
     * The argument must be a host Image for the cast to succeed.
     */
    public static ImageIconBackend loadImage(final Object hostImage) {
        return new ImageIconBackend(new ImageIcon(imageAccess.cast(hostImage)));
    }

    private ImageIconBackend(final ImageIcon ii) {
        imageIcon = ii;
    }

    public int getImageLoadStatus() {
        return imageIcon.getImageLoadStatus();
    }

    public int getIconWidth() {
        return imageIcon.getIconWidth();
    }

    public int getIconHeight() {
        return imageIcon.getIconHeight();
    }

}
