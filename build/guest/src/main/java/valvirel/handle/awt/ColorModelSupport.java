/*
 * Turns a host ColorModelStruct into a guest java.awt.image ColorModel. The struct's subtype picks
 * an index, component or direct model. Each struct caches the guest model it produced, so later
 * calls return the same instance.
 */
package valvirel.handle.awt;

import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.math.BigInteger;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.awt.ColorModelStruct;
import valvirel.host.awt.ColorModelStruct.ComponentColorModelStruct;
import valvirel.host.awt.ColorModelStruct.DirectColorModelStruct;
import valvirel.host.awt.ColorModelStruct.IndexColorModelStruct;

public final class ColorModelSupport {
	public static ColorModel fromStruct(final ColorModelStruct hostModel) {
		// Cache hit: a struct that has already been converted returns its stored guest model
		// without building a new one.
		if(hostModel.hasGuestColorModel()) {
			return (ColorModel)hostModel.getGuestColorModel();
		}

		ColorModel guestModel = null;

		if(hostModel instanceof IndexColorModelStruct) {
			guestModel = makeIndexColorModel((IndexColorModelStruct)hostModel);
		} else if (hostModel instanceof ComponentColorModelStruct) {
			guestModel = makeComponentColorModel((ComponentColorModelStruct)hostModel);
		} else if (hostModel instanceof DirectColorModelStruct) {
			guestModel = makeDirectColorModel((DirectColorModelStruct)hostModel);
		} else {
			// Any other struct subtype reaches the self-test hook and then falls back to the
			// default RGB model.
			BuiltInSelfTest.AWT.failIfEnabled("ColorModelStruct type is not supported ");
			guestModel = ColorModel.getRGBdefault();
		}

		// The fallback model is cached as well, so an unsupported struct passes the self-test hook
		// only on its first conversion.
		hostModel.setGuestColorModel(guestModel);
		return guestModel;
	}

	private static ColorModel makeDirectColorModel(final DirectColorModelStruct model) {
		// The colour space is rebuilt on the guest side from the struct's colorSpaceType. All
		// masks and flags are copied field for field.
		return new DirectColorModel(GuestImageConverters.getGuestColorSpace(model.colorSpaceType),
		                            model.bits,
		                            model.rmask, model.gmask, model.bmask, model.amask,
		                            model.isAlphaPremultiplied,
		                            model.transferType);
	}

	private static ColorModel makeComponentColorModel(final ComponentColorModelStruct model) {
		return new ComponentColorModel(GuestImageConverters.getGuestColorSpace(model.colorSpaceType),
		                               model.bits,
		                               model.hasAlpha,
		                               model.isAlphaPremultiplied,
		                               model.transparency,
		                               model.transferType);
	}

	private static ColorModel makeIndexColorModel(final IndexColorModelStruct model) {
		// validBits bytes become a BigInteger with byte[] two's-complement semantics. Passing null
		// instead tells IndexColorModel to treat every colormap entry as valid.
		return new IndexColorModel(model.bits,
		                           model.size,
		                           model.cmap,
		                           model.start,
		                           model.transferType,
		                           model.validBits != null ? new BigInteger(model.validBits) : null);
	}
}
