package valvirel.handle.awt;

import java.awt.color.CMMException;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.CMMBackend;

/**
 * Serves the Kodak CMM natives (sun/awt/color/CMM on Java 4 and 5, sun/java2d/cmm/kcms/CMM on
 * Java 6 to 8) and the color conversions of its ICC_Transform from the host CMS. The profile and
 * transform IDs the guest holds are the backend's guest IDs. Every status returned is success;
 * failures surface as the CMMException the backend throws.
 */
public final class KodakCMSHooks {

	private static final int cmmStatSuccess = 0;

	private static CMMBackend cmmBackend;

	private static final FieldAccess PROFILE_ID = new FieldAccess("java/awt/color/ICC_Profile.ID");
	private static final FieldAccess CMM_PROFILE = new FieldAccess("java/awt/color/ICC_Profile.cmmProfile");
	private static final FieldAccess PROFILE_NATIVE_PTR = new FieldAccess("sun/java2d/cmm/Profile.nativePtr");
	private static final MethodAccess ACTIVATE_DEFERRED_PROFILE = new MethodAccess("java/awt/color/ICC_Profile.activateDeferredProfile()V");
	private static final FieldAccess TRANSFORM_ID_JAVA4 = new FieldAccess("sun/awt/color/ICC_Transform.ID");
	private static final FieldAccess TRANSFORM_ID_JAVA6 = new FieldAccess("sun/java2d/cmm/kcms/ICC_Transform.ID");

	/**
	 * The backend is attached on first use and reused for every later call.
	 */
	static CMMBackend getBackend() {
		if (cmmBackend == null) {
			cmmBackend = CMMBackend.attachToPrime(CMMBackend.CMS_IMPL.KODAK_CMS);
		}
		return cmmBackend;
	}

	private static FieldAccess transformID() {
		return TRANSFORM_ID_JAVA4.isSupported() ? TRANSFORM_ID_JAVA4 : TRANSFORM_ID_JAVA6;
	}

	/**
	 * A deferred profile is activated first; an ID still 0 afterwards means an invalid profile.
	 */
	private static long getProfileID(ICC_Profile profile) {
		long id = readProfileID(profile);
		if (id == CMMBackend.INVALID_ID) {
			ACTIVATE_DEFERRED_PROFILE.invoke(profile);
			id = readProfileID(profile);
			if (id == CMMBackend.INVALID_ID) {
				throw new CMMException("Invalid profile");
			}
		}
		return id;
	}

	/**
	 * Up to Java 7 the ID is a field of the profile; on Java 8 it is held by its Profile object.
	 */
	private static long readProfileID(ICC_Profile profile) {
		if (PROFILE_ID.isSupported()) {
			return PROFILE_ID.getLong(profile);
		}
		Object cmmProfile = CMM_PROFILE.getObject(profile);
		return cmmProfile != null ? PROFILE_NATIVE_PTR.getLong(cmmProfile) : CMMBackend.INVALID_ID;
	}

	//<editor-fold defaultstate="collapsed" desc="Handlers shared by both CMM classes">
	static int loadProfile(byte[] data, long[] profileID) {
		profileID[0] = getBackend().loadProfile(data);
		return cmmStatSuccess;
	}

	static int freeProfile(long profileID) {
		getBackend().freeProfile(profileID);
		return cmmStatSuccess;
	}

	static int getProfileSize(long profileID, int[] size) {
		size[0] = getBackend().getProfileSize(profileID);
		return cmmStatSuccess;
	}

	static int getProfileData(long profileID, byte[] data) {
		getBackend().getProfileData(profileID, data);
		return cmmStatSuccess;
	}

	static int getTagSize(long profileID, int tagSignature, int[] size) {
		size[0] = getBackend().getTagSize(profileID, tagSignature);
		return cmmStatSuccess;
	}

	static int getTagData(long profileID, int tagSignature, byte[] data) {
		getBackend().getTagData(profileID, tagSignature, data);
		return cmmStatSuccess;
	}

	static int setTagData(long profileID, int tagSignature, byte[] data) {
		getBackend().setTagData(profileID, tagSignature, data);
		return cmmStatSuccess;
	}

	/**
	 * The new transform's ID is stored in the result transform.
	 */
	static int getTransform(ICC_Profile profile, int renderType, int transformType, Object result) {
		long id = getBackend().createTransform(getProfileID(profile), renderType, transformType);
		transformID().setLong(result, id);
		return cmmStatSuccess;
	}

	static int combineTransforms(Object[] transforms, Object result) {
		FieldAccess transformID = transformID();
		long[] ids = new long[transforms.length];
		for (int i = 0; i < transforms.length; i++) {
			ids[i] = transformID.getLong(transforms[i]);
		}
		transformID.setLong(result, getBackend().createTransform(ids));
		return cmmStatSuccess;
	}

	static int freeTransform(long transformID) {
		getBackend().freeTransform(transformID);
		return cmmStatSuccess;
	}

	/**
	 * Fills the input and the output component counts.
	 */
	static int getNumComponents(long transformID, int[] nComponents) {
		nComponents[0] = getBackend().getNumInComponents(transformID);
		nComponents[1] = getBackend().getNumOutComponents(transformID);
		return cmmStatSuccess;
	}

	static void colorConvert(Object transform, BufferedImage src, BufferedImage dst) {
		getBackend().colorConvert(transformID().getLong(transform),
				GuestImageConverters.getBackendFor(src), GuestImageConverters.getBackendFor(dst));
	}

	static void colorConvert(Object transform, Raster src, WritableRaster dst) {
		getBackend().colorConvert(transformID().getLong(transform),
				GuestImageConverters.getOrCreateRasterBackend(src), GuestImageConverters.getOrCreateRasterBackend(dst));
	}

	static void colorConvert(Object transform, Raster src, WritableRaster dst,
			float[] srcMinVal, float[] srcMaxVal, float[] dstMinVal, float[] dstMaxVal) {
		getBackend().colorConvert(transformID().getLong(transform),
				GuestImageConverters.getOrCreateRasterBackend(src), GuestImageConverters.getOrCreateRasterBackend(dst),
				srcMinVal, srcMaxVal, dstMinVal, dstMaxVal);
	}

	static short[] colorConvert(Object transform, short[] src, short[] dst) {
		return getBackend().colorConvert(transformID().getLong(transform), src, dst);
	}

	static byte[] colorConvert(Object transform, byte[] src, byte[] dst) {
		return getBackend().colorConvert(transformID().getLong(transform), src, dst);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="sun/awt/color/CMM and ICC_Transform (Java 4 and 5)">
	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmInit()I")
	public static int cmmInit(Tag tag, Class<?> ignore) {
		return cmmStatSuccess;
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmTerminate()I")
	public static int cmmTerminate(Tag tag, Class<?> ignore) {
		return cmmStatSuccess;
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmLoadProfile([B[J)I")
	public static int cmmLoadProfile(Tag tag, Class<?> ignore, byte[] data, long[] profileID) {
		return loadProfile(data, profileID);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmFreeProfile(J)I")
	public static int cmmFreeProfile(Tag tag, Class<?> ignore, long profileID) {
		return freeProfile(profileID);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmGetProfileSize(J[I)I")
	public static int cmmGetProfileSize(Tag tag, Class<?> ignore, long profileID, int[] size) {
		return getProfileSize(profileID, size);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmGetProfileData(J[B)I")
	public static int cmmGetProfileData(Tag tag, Class<?> ignore, long profileID, byte[] data) {
		return getProfileData(profileID, data);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmGetTagSize(JI[I)I")
	public static int cmmGetTagSize(Tag tag, Class<?> ignore, long profileID, int tagSignature, int[] size) {
		return getTagSize(profileID, tagSignature, size);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmGetTagData(JI[B)I")
	public static int cmmGetTagData(Tag tag, Class<?> ignore, long profileID, int tagSignature, byte[] data) {
		return getTagData(profileID, tagSignature, data);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmSetTagData(JI[B)I")
	public static int cmmSetTagData(Tag tag, Class<?> ignore, long profileID, int tagSignature, byte[] data) {
		return setTagData(profileID, tagSignature, data);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmGetTransform(Ljava/awt/color/ICC_Profile;IILsun/awt/color/ICC_Transform;)I")
	public static int cmmGetTransform(Tag tag, Class<?> ignore, ICC_Profile profile, int renderType, int transformType, Object result) {
		return getTransform(profile, renderType, transformType, result);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmCombineTransforms([Lsun/awt/color/ICC_Transform;Lsun/awt/color/ICC_Transform;)I")
	public static int cmmCombineTransforms(Tag tag, Class<?> ignore, Object[] transforms, Object result) {
		return combineTransforms(transforms, result);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmFreeTransform(J)I")
	public static int cmmFreeTransform(Tag tag, Class<?> ignore, long transformID) {
		return freeTransform(transformID);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/CMM.cmmGetNumComponents(J[I)I")
	public static int cmmGetNumComponents(Tag tag, Class<?> ignore, long transformID, int[] nComponents) {
		return getNumComponents(transformID, nComponents);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/ICC_Transform.colorConvert(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;)V")
	public static void cmmColorConvert(Tag tag, Object self, BufferedImage src, BufferedImage dst) {
		colorConvert(self, src, dst);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;)V")
	public static void cmmColorConvert(Tag tag, Object self, Raster src, WritableRaster dst) {
		colorConvert(self, src, dst);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;[F[F[F[F)V")
	public static void cmmColorConvert(Tag tag, Object self, Raster src, WritableRaster dst, float[] srcMinVal, float[] srcMaxVal, float[] dstMinVal, float[] dstMaxVal) {
		colorConvert(self, src, dst, srcMinVal, srcMaxVal, dstMinVal, dstMaxVal);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/ICC_Transform.colorConvert([S[S)[S")
	public static short[] cmmColorConvert(Tag tag, Object self, short[] src, short[] dst) {
		return colorConvert(self, src, dst);
	}

	@MethodHookFor(override = false, method = "sun/awt/color/ICC_Transform.colorConvert([B[B)[B")
	public static byte[] cmmColorConvert(Tag tag, Object self, byte[] src, byte[] dst) {
		return colorConvert(self, src, dst);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="sun/java2d/cmm/kcms/CMM and ICC_Transform (Java 6 to 8)">
	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmInit()I")
	public static int kcmsInit(Tag tag, Class<?> ignore) {
		return cmmStatSuccess;
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmTerminate()I")
	public static int kcmsTerminate(Tag tag, Class<?> ignore) {
		return cmmStatSuccess;
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmLoadProfile([B[J)I")
	public static int kcmsLoadProfile(Tag tag, Class<?> ignore, byte[] data, long[] profileID) {
		return loadProfile(data, profileID);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmFreeProfile(J)I")
	public static int kcmsFreeProfile(Tag tag, Class<?> ignore, long profileID) {
		return freeProfile(profileID);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmGetProfileSize(J[I)I")
	public static int kcmsGetProfileSize(Tag tag, Class<?> ignore, long profileID, int[] size) {
		return getProfileSize(profileID, size);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmGetProfileData(J[B)I")
	public static int kcmsGetProfileData(Tag tag, Class<?> ignore, long profileID, byte[] data) {
		return getProfileData(profileID, data);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmGetTagSize(JI[I)I")
	public static int kcmsGetTagSize(Tag tag, Class<?> ignore, long profileID, int tagSignature, int[] size) {
		return getTagSize(profileID, tagSignature, size);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmGetTagData(JI[B)I")
	public static int kcmsGetTagData(Tag tag, Class<?> ignore, long profileID, int tagSignature, byte[] data) {
		return getTagData(profileID, tagSignature, data);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmSetTagData(JI[B)I")
	public static int kcmsSetTagData(Tag tag, Class<?> ignore, long profileID, int tagSignature, byte[] data) {
		return setTagData(profileID, tagSignature, data);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmGetTransform(Ljava/awt/color/ICC_Profile;IILsun/java2d/cmm/kcms/ICC_Transform;)I")
	public static int kcmsGetTransform(Tag tag, Class<?> ignore, ICC_Profile profile, int renderType, int transformType, Object result) {
		return getTransform(profile, renderType, transformType, result);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmCombineTransforms([Lsun/java2d/cmm/kcms/ICC_Transform;Lsun/java2d/cmm/kcms/ICC_Transform;)I")
	public static int kcmsCombineTransforms(Tag tag, Class<?> ignore, Object[] transforms, Object result) {
		return combineTransforms(transforms, result);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmFreeTransform(J)I")
	public static int kcmsFreeTransform(Tag tag, Class<?> ignore, long transformID) {
		return freeTransform(transformID);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/CMM.cmmGetNumComponents(J[I)I")
	public static int kcmsGetNumComponents(Tag tag, Class<?> ignore, long transformID, int[] nComponents) {
		return getNumComponents(transformID, nComponents);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/ICC_Transform.colorConvert(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;)V")
	public static void kcmsColorConvert(Tag tag, Object self, BufferedImage src, BufferedImage dst) {
		colorConvert(self, src, dst);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;)V")
	public static void kcmsColorConvert(Tag tag, Object self, Raster src, WritableRaster dst) {
		colorConvert(self, src, dst);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;[F[F[F[F)V")
	public static void kcmsColorConvert(Tag tag, Object self, Raster src, WritableRaster dst, float[] srcMinVal, float[] srcMaxVal, float[] dstMinVal, float[] dstMaxVal) {
		colorConvert(self, src, dst, srcMinVal, srcMaxVal, dstMinVal, dstMaxVal);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/ICC_Transform.colorConvert([S[S)[S")
	public static short[] kcmsColorConvert(Tag tag, Object self, short[] src, short[] dst) {
		return colorConvert(self, src, dst);
	}

	@MethodHookFor(override = false, method = "sun/java2d/cmm/kcms/ICC_Transform.colorConvert([B[B)[B")
	public static byte[] kcmsColorConvert(Tag tag, Object self, byte[] src, byte[] dst) {
		return colorConvert(self, src, dst);
	}
	//</editor-fold>
}
