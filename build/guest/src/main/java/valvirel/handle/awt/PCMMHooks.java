/*
 * Supplies the guest JDK's color management module by routing PCMM calls to a host-side
 * CMMBackend. Loading the class installs a PCMMHooks instance into CMSManager.cmmImpl and resolves
 * accessors for ICC_Profile's cached profile, its ID and activateDeferredProfile. Guest profiles
 * and transforms are thin wrappers around native handles: ProfileImpl and ColorTransformImpl carry
 * the handle, the getPointer helpers unwrap them, and each handler passes the handle to the lazily
 * attached backend. Overloads taking a raw long skip the unwrapping, and a zero handle from the
 * backend becomes a CMMException.
 */
package valvirel.handle.awt;

import java.awt.color.CMMException;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.CMMBackend;
import valvirel.host.awt.RasterBackend;

import sun.java2d.cmm.ColorTransform;
import sun.java2d.cmm.PCMM;
import sun.java2d.cmm.Profile;

/**
 * CMM implementation for the PCMM interface.
 */
@KeepClass
public class PCMMHooks implements PCMM {
	/**
	 * Accessor for ICC_Profile.cmmProfile; when this field exists createTransform resolves the
	 * cached Profile object, otherwise it falls back to the ID field.
	 */
	private final static FieldAccess cmmProfile;
	private final static FieldAccess profileID;
	private final static MethodAccess activateDeferredProfile;

	/**
	 * Attached on the first getBackend call and then shared by every handler and every transform
	 * wrapper.
	 */
	private static CMMBackend cmmBackend;

	static {
		// The JDK field that holds the active PCMM; if it cannot be reached the AWT self-test
		// fails.
		FieldAccess cmmImpl = new FieldAccess("sun/java2d/cmm/CMSManager.cmmImpl");
		if (!cmmImpl.isSupported())
			BuiltInSelfTest.AWT.fail("Invalid state");

		// Installing the instance here means the first use of this class makes it the guest's CMM;
		// the static accessors below are assigned only after this point.
		cmmImpl.setObject(null, new PCMMHooks());

		cmmProfile = new FieldAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.cmmProfile");
		profileID = new FieldAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.ID");
		activateDeferredProfile = new MethodAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.activateDeferredProfile()V");
	}

	static CMMBackend getBackend() {
		if (cmmBackend == null) {
			// Attached to the PCMM_CMS implementation once; later calls return the same backend.
			cmmBackend = CMMBackend.attachToPrime(CMMBackend.CMS_IMPL.PCMM_CMS);
		}
		return cmmBackend;
	}

	/**
	 * Always throws; the CMMException return type lets callers write throw invalidProfile() so the
	 * compiler treats that branch as ending there.
	 */
	private static CMMException invalidProfile() { throw new CMMException("Invalid profile"); };

	static Profile getProfile(ICC_Profile iccProfile) {
		if (iccProfile == null)
			throw new NullPointerException();

		// ICC_Profile can defer loading its data, so a null cached profile triggers
		// activateDeferredProfile and the field is read a second time.
		Profile profile = (Profile) cmmProfile.getObject(iccProfile);
		if (profile == null) {
			activateDeferredProfile.invoke(iccProfile);
			profile = (Profile) cmmProfile.getObject(iccProfile);
			// Still null after activation: reported to the AWT self-test when enabled, then
			// rejected with CMMException.
			if (profile == null) {
				BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
				throw invalidProfile();
			}
		}
		return profile;
	}

	static long getProfileID(ICC_Profile iccProfile) {
		if (iccProfile == null)
			throw new NullPointerException();

		// Zero marks an ID not yet set and is handled like the null profile above: activate,
		// reread, and throw if it is still zero.
		long ID = profileID.getLong(iccProfile);
		if (ID == 0) {
			activateDeferredProfile.invoke(iccProfile);
			ID = profileID.getLong(iccProfile);
			if (ID == 0) {
				BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
				throw invalidProfile();
			}
		}
		return ID;
	}


	static long getPointer(ColorTransform transform) {
        // Only transforms built by this class carry a handle; anything else, including a null
        // element, fails the instanceof and ends in CMMException.
        if (transform instanceof PCMMHooks.ColorTransformImpl) {
            return (( PCMMHooks.ColorTransformImpl)transform).getPointer();
        }
		BuiltInSelfTest.AWT.failIfEnabled("Invalid transform");
		throw invalidProfile();
    }

	static long getPointer(Profile profile) {
		// Same rule for profiles: null or a Profile made elsewhere is reported and rejected.
		if (profile instanceof PCMMHooks.ProfileImpl) {
			return (( PCMMHooks.ProfileImpl)profile).getPointer();
		}
		BuiltInSelfTest.AWT.failIfEnabled("Invalid profile '" + profile + "'");
		throw invalidProfile();
	}


	/** Guest handlers **/

	@KeepClassMember
	public Profile loadProfile(final byte[] data) {
		// The backend returns a native handle for the profile bytes; 0 means the bytes could not
		// be loaded.
		long ptr = getBackend().loadProfile(data);

		if (ptr == 0) throw invalidProfile();
		return new ProfileImpl(ptr);
	}

	/**
	 * Hook for the long-returning PCMM.loadProfile: the PCMM instance is passed first and the raw
	 * handle is returned instead of a ProfileImpl.
	 */
	@InvokeHookFor(method = "sun/java2d/cmm/PCMM.loadProfile([B)J")
	public static long loadProfile(final PCMM pcmm, final byte[] data) {
		long ptr = getBackend().loadProfile(data);

		if (ptr == 0) throw invalidProfile();
		return ptr;
	}

	@KeepClassMember
	public void freeProfile(Profile p) {
		// Profile overloads unwrap through getPointer, so a foreign Profile throws before the
		// backend is reached; the long overloads pass the handle straight through.
		getBackend().freeProfile(getPointer(p));
	}
	@KeepClassMember
	public void freeProfile(long p) {
		getBackend().freeProfile(p);
	}

	@KeepClassMember
	public int getProfileSize(Profile p) {
		return getBackend().getProfileSize(getPointer(p));
	}
	@KeepClassMember
	public int getProfileSize(long p) {
		return getBackend().getProfileSize(p);
	}

	@KeepClassMember
	public void getProfileData(Profile p, byte[] data) {
		getBackend().getProfileData(getPointer(p), data);
	}

	@KeepClassMember
	public void getProfileData(long p, byte[] data) {
		getBackend().getProfileData(p, data);
	}


	@KeepClassMember
	public void getTagData(Profile p, int tagSignature, byte[] data) {
		getBackend().getTagData(getPointer(p), tagSignature, data);
	}

	@KeepClassMember
	public void getTagData(long p, int tagSignature, byte[] data) {
		getBackend().getTagData(p, tagSignature, data);
	}

	@KeepClassMember
	public int getTagSize(Profile p, int tagSignature) {
		return getBackend().getTagSize(getPointer(p), tagSignature);
	}

	@KeepClassMember
	public int getTagSize(long p, int tagSignature) {
		return getBackend().getTagSize(p, tagSignature);
	}

	@KeepClassMember
	public void setTagData(Profile p, int tagSignature, byte[] data) {
		getBackend().setTagData(getPointer(p), tagSignature, data);
	}

	@KeepClassMember
	public void setTagData(long p, int tagSignature, byte[] data) {
		getBackend().setTagData(p, tagSignature, data);
	}

	@KeepClassMember
	public ColorTransform createTransform(ICC_Profile iccProfile, int renderType, int transformType) {
		long ptr;

		// With cmmProfile available the handle comes from the ProfileImpl; otherwise the profile's
		// ID value itself is used as the handle.
		if (cmmProfile.isSupported()) {
			ptr = getPointer(getProfile(iccProfile));
		} else {
			ptr = getProfileID(iccProfile);
		}

		// A zero handle from the backend is rejected by the ColorTransformImpl constructor.
		long newPtr = getBackend().createTransform(ptr, renderType, transformType);
		return new ColorTransformImpl(newPtr);
	}

	@KeepClassMember
	public ColorTransform createTransform(ColorTransform[] transforms) {
		// One handle per input transform, in the same order; an empty array hands the backend an
		// empty handle array.
		long[] ptrs = new long[transforms.length];
		for (int i = 0; i < transforms.length; i++) {
			ptrs[i] = getPointer(transforms[i]);
		}
		long newPtr = getBackend().createTransform(ptrs);
		return new ColorTransformImpl(newPtr);
	}

	/**
	 * Wraps a nonzero native transform handle; each conversion forwards that handle together with
	 * host-side views of the guest images, rasters or sample arrays.
	 */
	@KeepClass static final class ColorTransformImpl implements ColorTransform {
		private final long nativePtr;

		ColorTransformImpl(long ptr) {
			if (ptr == 0) throw invalidProfile();

			nativePtr = ptr;
		}

		@KeepClassMember public long getPointer() { return nativePtr; }

		@KeepClassMember public int getNumInComponents() {
			return getBackend().getNumInComponents(nativePtr);
		}
		@KeepClassMember public int getNumOutComponents() {
			return getBackend().getNumOutComponents(nativePtr);
		}

		@KeepClassMember public void colorConvert(BufferedImage src, BufferedImage dest) {
			// Each guest BufferedImage is mapped to its host backend before the conversion runs.
			BufferedImageBackend srcBackend = GuestImageConverters.getBackendFor(src);
			BufferedImageBackend dstBackend = GuestImageConverters.getBackendFor(dest);

			getBackend().colorConvert(nativePtr, srcBackend, dstBackend);
		}

		@KeepClassMember public void colorConvert(Raster src, WritableRaster dest,
								  float[] srcMinVal, float[] srcMaxVal, float[] dstMinVal, float[] dstMaxVal) {
			// Each raster is mapped to a RasterBackend before the call; the min and max arrays are
			// passed through unchanged.
			RasterBackend srcBackend = GuestImageConverters.getOrCreateRasterBackend(src);
			RasterBackend dstBackend = GuestImageConverters.getOrCreateRasterBackend(dest);

			getBackend().colorConvert(nativePtr, srcBackend, dstBackend, srcMinVal, srcMaxVal, dstMinVal, dstMaxVal);
		}

		@KeepClassMember public void colorConvert(Raster src, WritableRaster dest) {
			RasterBackend srcBackend = GuestImageConverters.getOrCreateRasterBackend(src);
			RasterBackend dstBackend = GuestImageConverters.getOrCreateRasterBackend(dest);

			getBackend().colorConvert(nativePtr, srcBackend, dstBackend);
		}

		@KeepClassMember public short[] colorConvert(short[] src, short[] dest) {
			return getBackend().colorConvert(nativePtr, src, dest);
		}

		public byte[] colorConvert(byte[] src, byte[] dest) {
			return getBackend().colorConvert(nativePtr, src, dest);
		}

		@Override
		public void finalize() {
			getBackend().freeTransform(nativePtr);
		}
	}

	/**
	 * Stores the handle in the JDK Profile base class and reads it back through getNativePtr.
	 */
	@KeepClass final static class ProfileImpl extends Profile {
		ProfileImpl(long ptr) { super(ptr); }

		@KeepClassMember public long getPointer() { return getNativePtr(); }
	}
}
