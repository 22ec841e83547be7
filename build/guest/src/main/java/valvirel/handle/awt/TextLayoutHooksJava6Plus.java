/*
 * Answers the guest's TextLayout.getLayoutPath from the host: the hook fetches the host layout
 * path through the TextLayout backend for the call's tag and wraps it in a guest LayoutPath whose
 * two mapping methods forward to TextLayoutBackend, copying point values back and forth.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.font.LayoutPath;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;

import valvirel.core.cache.Pair;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.awt.TextLayoutBackend;

@Inaccessible public final class TextLayoutHooksJava6Plus {
	public static LayoutPath toGuestLayoutPath(final Object hostPath) {
		// A layout with no host path yields a null guest path.
		if (hostPath == null) return null;

		// Both methods look up the host counterparts of both guest points, call the backend, then
		// copy both host values back, because the mapping writes its result into one of the
		// points.
		return new LayoutPath() {
			@Override public boolean pointToPath(Point2D point, Point2D location) {
				Pair pointPair = GuestGraphicsConverters.lookupPoint2D(point, true);
				Pair locPair = GuestGraphicsConverters.lookupPoint2D(location, true);
				boolean result = TextLayoutBackend.pointToPath(hostPath, pointPair.valueRef, locPair.valueRef);
				GuestGraphicsConverters.updatePoint2D(point, pointPair.valueRef);
				GuestGraphicsConverters.updatePoint2D(location, locPair.valueRef);
				return result;
			}

			@Override public void pathToPoint(Point2D location, boolean preceding, Point2D point) {
				Pair locPair = GuestGraphicsConverters.lookupPoint2D(location, true);
				Pair pointPair = GuestGraphicsConverters.lookupPoint2D(point, true);
				TextLayoutBackend.pathToPoint(hostPath, locPair.valueRef, preceding, pointPair.valueRef);
				GuestGraphicsConverters.updatePoint2D(location, locPair.valueRef);
				GuestGraphicsConverters.updatePoint2D(point, pointPair.valueRef);
			}
		};
	}

	@MethodHookFor(override = false, method = "java/awt/font/TextLayout.getLayoutPath()Ljava/awt/font/LayoutPath;")
	public static LayoutPath getLayoutPath(Tag tag, TextLayout thisRef) {
		Object hostLayout = TextLayoutHooks.getBackend(tag).getLayoutPath();
		return toGuestLayoutPath(hostLayout);
	}
}
