package valvirel.handle.awt;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.host.awt.ImageIconBackend;

/**
 * Loads ImageIcon images on the host: an image with a host counterpart is waited for by a host
 * ImageIcon, whose load status and size are copied into the guest icon.
 */
public final class ImageIconHooks {
    private static final FieldAccess LOAD_STATUS = new FieldAccess(BuiltInSelfTest.AWT, "javax/swing/ImageIcon.loadStatus");
    private static final FieldAccess WIDTH = new FieldAccess(BuiltInSelfTest.AWT, "javax/swing/ImageIcon.width");
    private static final FieldAccess HEIGHT = new FieldAccess(BuiltInSelfTest.AWT, "javax/swing/ImageIcon.height");

    /**
     * Only a BufferedImage has a host counterpart; any other image, and null, is left to the
     * guest's own loadImage.
     */
    @EnterHookFor(override = false, method = "javax/swing/ImageIcon.loadImage(Ljava/awt/Image;)V")
    public static Action loadImage(Tag tag, ImageIcon icon, Image image) {
        if (image == null || image.getClass() != BufferedImage.class) {
            return Action.NOP;
        }
        Object hostImage = GuestImageConverters.lookupImage(image);
        ImageIconBackend backend = ImageIconBackend.loadImage(hostImage);
        LOAD_STATUS.setInt(icon, backend.getImageLoadStatus());
        WIDTH.setInt(icon, backend.getIconWidth());
        HEIGHT.setInt(icon, backend.getIconHeight());
        return ReturnAction.RETURN_VOID;
    }
}
