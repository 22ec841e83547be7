/*
 * Maps long guest IDs to host ICC_Profile and ColorTransform objects and forwards profile, tag and
 * conversion requests to the host color management module. IDs come from one synchronized counter
 * shared by profiles and transforms, so an ID is never reused across the two tables. Each table
 * has a one-entry cache of the last entry looked up; caching a new entry sets it, and freeing or
 * unloading resets it to INVALID_ID. Profile operations call one of two reflective signatures of
 * the host module's methods, the object-handle form when it is supported and otherwise the long-ID
 * form read from the profile. Construction registers the instance with the container, so a second
 * backend cannot be created while one is registered.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.color.CMMException;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.HashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.Container;

import sun.java2d.cmm.CMSManager;
import sun.java2d.cmm.ColorTransform;
import sun.java2d.cmm.ProfileDeferralMgr;

/**
 * Emulates native Color Management Module (CMM) and exposes
 * subset of services from the underlying implementation of 
 * the Color Management System (CMS).
 */
@Inaccessible
public abstract class CMMBackend {
  
  public static enum CMS_IMPL {
    KODAK_CMS,
    LITTLE_CMS, 
    PCMM_CMS  
  }
  
  // Is debug is enabled
  public static final boolean IS_DEBUG = DebugOptions.isDebug();
  
  // Lock for profile activation (see below)  
  private final static Object PROFILE_ACTIVATION_LOCK = new Object();
  
  // Prime side contract -->
  
  public static final long INVALID_ID = 0L;
  
  // <-- End of contract
  
  public static final synchronized CMMBackend attachToPrime(CMS_IMPL guestCMS) {
    // Every call builds a CMSBackendImpl; its constructor registers it with the container or
    // throws InternalError when a backend is already registered, so a second attach fails.
    return new CMSBackendImpl();
  }
  
  // Driver-level FAs for accessing the Host CMS implementation
  
  private static FieldAccess cmmProfile = 
      new FieldAccess<>(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.cmmProfile");
  
  /**
   * Long ID field of ICC_Profile, read only by the fallback paths when the object-handle method
   * accessor is unsupported.
   */
  private static FieldAccess hostProfileID = 
      new FieldAccess<>(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.ID");
  
 /**
  * Each host operation has two accessors: the one taking a Profile object is tried first through
  * isSupported, and the one taking a long profile ID is the fallback.
  */
 private static MethodAccess getProfileSizeJava8 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileSize(Lsun/java2d/cmm/Profile;)I");

 private static MethodAccess getProfileSizeJava7 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileSize(J)I");

 private static MethodAccess getProfileDataJava8 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileData(Lsun/java2d/cmm/Profile;[B)V");

 private static MethodAccess getProfileDataJava7 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileData(J[B)V");

 private static MethodAccess getTagSizeJava8 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagSize(Lsun/java2d/cmm/Profile;I)I");

 private static MethodAccess getTagSizeJava7 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagSize(JI)I");

 private static MethodAccess getTagDataJava8 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagData(Lsun/java2d/cmm/Profile;I[B)V");

 private static MethodAccess getTagDataJava7 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagData(JI[B)V");

 private static MethodAccess setTagDataJava8 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.setTagData(Lsun/java2d/cmm/Profile;I[B)V");

 private static MethodAccess setTagDataJava7 =
     new MethodAccess<>(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.setTagData(JI[B)V");
 
  // Guest profile IDs of the predefined color spaces, so that
  // ICC_Profile.getInstance for them is served from the cache
  // when possible.
  
  private final HashMap<Integer, Long> loadedColorSpaces = new HashMap<Integer, Long>(8);
  
  // Loaded profiles by guest ID
  
  private final HashMap<Long, ICC_Profile> loadedProfiles = new HashMap<Long, ICC_Profile> (8);
  
  /**
   * One-entry cache: lookupHostProfile returns lastHostProfile without a map access when the ID
   * matches and the profile is non-null.
   */
  private long lastGuestProfileID = CMMBackend.INVALID_ID;
  private ICC_Profile lastHostProfile = null;
  
  // Loaded ColorTransforms
  
  private final HashMap<Long, ColorTransform> loadedTransforms = new HashMap<Long, ColorTransform>(); 

  /**
   * Host ID of the cached transform, computed by getTransformID when the cache is set, so
   * lookupHostTransformID can answer without recomputing it.
   */
  private long lastGuestTransformID = CMMBackend.INVALID_ID;
  
  private long lastHostTransformID = CMMBackend.INVALID_ID;
  
  private ColorTransform lastHostTransform = null;
  
  /**
   * Starts at 0x100000, so issued IDs never equal INVALID_ID (0) unless the counter wraps; e.g. a
   * first profile gets 0x100000 and a following transform gets 0x100001.
   */
  private long nextGuestID = 0x100000L;
  final synchronized long createGuestID() {
    return nextGuestID++;
  }
  
  /**
   * Registers this backend with the container; only one may exist.
   */
  CMMBackend() { 
    // The check runs before registration, so a rejected second construction leaves the existing
    // backend registered.
    if (Container.instance().getCMMBackend() != null) {
      VMLog.__assert(false, "CMMBackend already exists");
      throw new InternalError("CMM error");
    }
    Container.instance().setCMMBackend(this);
  }
  
  /**
   * A profile is treated as active when its cmmProfile field can be read and is non-null.
   * Otherwise deferred profiles are activated; afterwards a still-null field throws CMMException.
   * If the field cannot be read at all, activation always runs and no check follows.
   */
  private static void activateProfile(final ICC_Profile hostProfile) {
    // Condition:
    final boolean supported = 
        cmmProfile.isSupported() && 
        cmmProfile.getObject(hostProfile) != null;
    // No need to activate
    if (supported) { return; }
    // Activation lock
    synchronized(PROFILE_ACTIVATION_LOCK) {
      // The static lock serializes activation across all callers, since the caller only holds the
      // instance monitor.
      ProfileDeferralMgr.activateProfiles();
    }
    if (cmmProfile.isSupported() && cmmProfile.getObject(hostProfile) == null) {
      BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
      throw new CMMException("ICC_Profile ID error");
    }
  }
  
  /**
   * Unknown IDs, including INVALID_ID and freed IDs, throw CMMException rather than returning
   * null.
   */
  final synchronized ICC_Profile lookupHostProfile(long guestID) {
    if (guestID == lastGuestProfileID && lastHostProfile != null) {
      return lastHostProfile;
    } else {
      final ICC_Profile hostProfile = loadedProfiles.get(guestID);
      if (hostProfile != null) {
        cacheLastProfile(guestID, hostProfile);
        return hostProfile;
      } else {
        BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
        throw new CMMException("Invalid ICC_Profile ID");
      }
    }
  }
  
  final synchronized long cacheProfile(ICC_Profile hostProfile) {
    if (hostProfile == null) {
      throw new IllegalArgumentException("Invalid ICC_Profile");
    }
    // Profile activation
    activateProfile(hostProfile);
    // Record: profile caching is global, no duplicate checking
    final long guestID = createGuestID();
    // A fresh ID should map to nothing; if a different profile was already stored under it, the
    // old mapping is put back before throwing so the table is left unchanged.
    final ICC_Profile prevProfile = loadedProfiles.put(guestID, hostProfile);
    // Must be null!
    if (prevProfile != null && prevProfile != hostProfile) {
      loadedProfiles.put(guestID, prevProfile);
      BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
      throw new CMMException("ICC_Profile load error");
    }
    // Setting the last-profile cache here lets an immediately following call such as
    // getProfileSize on the new ID skip the map lookup.
    cacheLastProfile(guestID, hostProfile);
    return guestID;
  }
  
  /**
   * Freeing an unknown ID is reported only through the self test; the last-profile cache is reset
   * in every case so a freed ID cannot be served from it.
   */
  final synchronized void uncacheProfile(final long guestID) {
    final ICC_Profile profile = loadedProfiles.remove(guestID);
    // For diagnostics only
    if (profile == null) {
      BuiltInSelfTest.AWT.failIfEnabled("Unexpected state");
    }
    // Necessary set
    cacheLastProfile(CMMBackend.INVALID_ID, null);
  }
  
  final synchronized void cacheLastProfile(long guestID, ICC_Profile hostProfile) {
    lastGuestProfileID = guestID;
    lastHostProfile = hostProfile;
  }
  
  /**
   * On a miss, lookupHostTransform refreshes the cache or throws, and the refreshed host ID is
   * returned. After a reset, a lookup of INVALID_ID hits the fast path and returns INVALID_ID
   * instead of throwing.
   */
  final synchronized long lookupHostTransformID(long guestID) {
    if (guestID == lastGuestTransformID) {
      return lastHostTransformID;
    } else {
      lookupHostTransform(guestID);
      return lastHostTransformID;
    }
  }
  
  final synchronized ColorTransform lookupHostTransform(long guestID) {
    if (guestID == lastGuestTransformID && lastHostTransform != null) {
      return lastHostTransform;
    } else {
      final ColorTransform hostTransform = loadedTransforms.get(guestID);
      if (hostTransform != null) {
        cacheLastTransform(guestID, hostTransform);
        return hostTransform;
      } else {
        BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
        throw new CMMException("Invalid ColorTransform ID");
      }
    }
  }

  final synchronized long cacheTransform(ColorTransform hostTransform) {
    // Lets the implementation reject the transform before caching
    getTransformID(hostTransform);
    // Record: transform caching is global, no duplicate checking
    final long guestID = createGuestID();
    // Same rule as for profiles: a clash with a different transform restores the previous entry
    // and throws.
    final ColorTransform prevTransform = loadedTransforms.put(guestID, hostTransform);
    // Must be null!
    if (prevTransform != null && prevTransform != hostTransform) {
      loadedTransforms.put(guestID, prevTransform);
      BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
      throw new CMMException("ColorTransform load error");
    }
    cacheLastTransform(guestID, hostTransform);
    return guestID;
  }
  
  final synchronized void uncacheTransform(final long guestID) {
    ColorTransform hostTransform = loadedTransforms.remove(guestID);
    // For diagnostics only
    if (hostTransform == null) {
      BuiltInSelfTest.AWT.failIfEnabled("Not expected to happen");
    }
    // Necessary set
    cacheLastTransform(CMMBackend.INVALID_ID, null);
  }
  
  /**
   * A null transform maps to host ID INVALID_ID, which is how the reset calls clear the cache.
   */
  final synchronized void cacheLastTransform(long guestID, ColorTransform hostTransform) {
    lastGuestTransformID = guestID;
    lastHostTransformID = 
        (hostTransform != null ? getTransformID(hostTransform) : 
          CMMBackend.INVALID_ID);
    lastHostTransform = hostTransform;
  }
  
  // <!-- Impl-specific part --> 
  
  abstract long getTransformID(ColorTransform hostTransform) throws CMMException;
  
  // <!-- End of Impl-specific part -->
  
  public final synchronized long getProfile(int colorSpaceType) {
    // Lookup
    Integer key = colorSpaceType;
    // A remembered ID is reused only while it is still in loadedProfiles, because freeProfile and
    // unloadAll do not touch loadedColorSpaces. E.g. getProfile(t) returns 0x100000; after
    // freeProfile(0x100000) the next getProfile(t) loads the profile again, caches it under a new
    // ID and overwrites the key.
    Long prevGuestID = loadedColorSpaces.get(key);
    if (prevGuestID != null && loadedProfiles.get(prevGuestID) != null) {
      return prevGuestID;
    }
    // Cache miss or blank, new profile:
    final ICC_Profile hostProfile = ICC_Profile.getInstance(colorSpaceType);
    long guestID = cacheProfile(hostProfile);
    loadedColorSpaces.put(key, guestID);
    return guestID;
  }
  
  /**
   * There is no duplicate check, so each call returns a new ID even for identical data; each ID
   * must be freed separately.
   */
  public final long loadProfile(byte[] data) {
    final ICC_Profile hostProfile = ICC_Profile.getInstance(data);
    long guestID = cacheProfile(hostProfile);
    return guestID;
  }
  
  public final void freeProfile(long guestID) {
    uncacheProfile(guestID);
  }

  /**
   * The object-handle form receives the module's cmmProfile object and the fallback receives the
   * profile's long ID field; both are made on CMSManager.getModule().
   */
  public final int getProfileSize(long guestID) {
    final ICC_Profile hostProfile = lookupHostProfile(guestID);
    // Check Java 8 FA first
    if (getProfileSizeJava8.isSupported()) {
      return getProfileSizeJava8.invokeInt(CMSManager.getModule(), 
          cmmProfile.getObject(hostProfile));
    } else {
      final long hostID = hostProfileID.getLong(hostProfile);
      return getProfileSizeJava7.invokeInt(CMSManager.getModule(), 
          hostID);
    }
  }
  
  /**
   * data is filled in place by the host module; its length is expected to match getProfileSize for
   * the same ID.
   */
  public final void getProfileData(final long guestID, final byte[] data) {
    final ICC_Profile hostProfile = lookupHostProfile(guestID);
    // Check Java 8 FA first
    if (getProfileDataJava8.isSupported()) {
      getProfileDataJava8.invoke(CMSManager.getModule(), 
          cmmProfile.getObject(hostProfile), data);
    } else {
      final long hostID = hostProfileID.getLong(hostProfile);
      getProfileDataJava7.invoke(CMSManager.getModule(), 
          hostID, data);
    }
  }
  
  /**
   * sig is an ICC tag signature passed unchanged to the host module; getTagData and setTagData use
   * the same two-path dispatch.
   */
  public final int getTagSize(final long guestID, final int sig) {
    final ICC_Profile hostProfile = lookupHostProfile(guestID);
    // Check Java 8 FA first
    if (getTagSizeJava8.isSupported()) {
      return getTagSizeJava8.invokeInt(CMSManager.getModule(), 
          cmmProfile.getObject(hostProfile), sig);
    } else {
      final long hostID = hostProfileID.getLong(hostProfile);
      return getTagSizeJava7.invokeInt(CMSManager.getModule(), 
          hostID, sig);
    }
  }
  
  public final void getTagData(final long guestID, final int sig, final byte[] data) {
    final ICC_Profile hostProfile = lookupHostProfile(guestID);
    // Check Java 8 FA first
    if (getTagDataJava8.isSupported()) {
      getTagDataJava8.invoke(CMSManager.getModule(), 
          cmmProfile.getObject(hostProfile), sig, data);
    } else {
      final long hostID = hostProfileID.getLong(hostProfile);
      getTagDataJava7.invoke(CMSManager.getModule(), 
          hostID, sig, data);
    }
  }
  
  public final void setTagData(final long guestID, final int sig, final byte[] data) {
    final ICC_Profile hostProfile = lookupHostProfile(guestID);
    // Check Java 8 FA first
    if (setTagDataJava8.isSupported()) {
      setTagDataJava8.invoke(CMSManager.getModule(), 
          cmmProfile.getObject(hostProfile), sig, data);
    } else {
      final long hostID = hostProfileID.getLong(hostProfile);
      setTagDataJava7.invoke(CMSManager.getModule(), 
          hostID, sig, data);
    }
  }

  /**
   * The profile is looked up first, so an unknown ID throws before any host transform is created;
   * the new transform gets its own guest ID.
   */
  public final long createTransform(final long guestID, final int renderType, final int transformType) {
    final  ICC_Profile hostProfile = lookupHostProfile(guestID);
    final ColorTransform hostTransform = CMSManager.getModule().createTransform(hostProfile, renderType, transformType);
    final long guestTransformID = cacheTransform(hostTransform);
    return guestTransformID;
  }
  
  /**
   * Each component lookup overwrites the last-transform cache, and an unknown ID throws before the
   * combined transform is built. The combined transform gets a new ID, while the component
   * transforms stay registered under their own IDs.
   */
  public final long createTransform(final long[] guestIDs) {
    final ColorTransform[] transforms = new ColorTransform[guestIDs.length];
    for (int i = 0; i < guestIDs.length; i++) {
      transforms[i] = lookupHostTransform(guestIDs[i]);
    }
    final ColorTransform hostTransform = CMSManager.getModule().createTransform(transforms);
    final long guestTransformID = cacheTransform(hostTransform);
    return guestTransformID;
  }
  
  /**
   * Component counts come straight from the host transform; an unknown ID throws CMMException.
   */
  public final int getNumInComponents(final long guestID) {
    final ColorTransform hostTransform = lookupHostTransform(guestID);
    return hostTransform.getNumInComponents();
  }
  
  public final int getNumOutComponents(final long guestID) {
    final ColorTransform hostTransform = lookupHostTransform(guestID);
    return hostTransform.getNumOutComponents();
  }

  public final void freeTransform(final long guestID) {
    uncacheTransform(guestID);
  }

  /**
   * Drops all loaded profiles and transformations.
   */
  public final synchronized void unloadAll() {
    // loadedColorSpaces is left intact; getProfile detects its stale IDs by their absence from
    // loadedProfiles.
    loadedProfiles.clear();
    cacheLastProfile(CMMBackend.INVALID_ID, null);
    loadedTransforms.clear();
    cacheLastTransform(CMMBackend.INVALID_ID, null);
  }
  
  /**
   * A null backend passes null through to the host transform in place of that image.
   */
  public void colorConvert(final long guestID, final BufferedImageBackend srcBackend, final BufferedImageBackend dstBackend) {
    final ColorTransform hostTransform = lookupHostTransform(guestID);
    final BufferedImage src = srcBackend != null ? 
        srcBackend.getHostImage() : null;
    final BufferedImage dst = dstBackend != null ? 
        dstBackend.getHostImage() : null;
    hostTransform.colorConvert(src, dst);
  }

  public void colorConvert(final long guestID, final RasterBackend srcBackend, final RasterBackend dstBackend) {
    final ColorTransform hostTransform = lookupHostTransform(guestID);
    final Raster src = srcBackend != null ? 
        srcBackend.getHostRaster() : null;
    final Raster dst = dstBackend != null ? 
        dstBackend.getHostRaster() : null;
    // A null or read-only destination is not converted; outside the self test the call returns
    // without effect.
    if (dst instanceof WritableRaster) {
      hostTransform.colorConvert(src, (WritableRaster)dst);
    } else {
      BuiltInSelfTest.AWT.failIfEnabled("Invalid raster");
    }
  }
  
  public void colorConvert(final long guestID, final RasterBackend srcBackend, 
      final RasterBackend dstBackend, final float[] srcMinVal, final float[] srcMaxVal, 
      final float[] dstMinVal, final float[] dstMaxVal) {
    final ColorTransform hostTransform = lookupHostTransform(guestID);
    final Raster src = srcBackend != null ? 
        srcBackend.getHostRaster() : null;
    final Raster dst = dstBackend != null ? 
        dstBackend.getHostRaster() : null;
    // The min and max arrays give the component ranges used to scale source and destination values
    // for the host conversion.
    if (dst instanceof WritableRaster) {
      hostTransform.colorConvert(src, (WritableRaster)dst, 
          srcMinVal, srcMaxVal, dstMinVal, dstMaxVal);
    } else {
      BuiltInSelfTest.AWT.failIfEnabled("Invalid raster");
    }
  }
  
  /**
   * The host result array is returned as is; dest is passed along to the host unchanged.
   */
  public short[] colorConvert(final long handle, short[] src, short[] dest) {
    final ColorTransform hostTransform = lookupHostTransform(handle);
    return hostTransform.colorConvert(src, dest);
  }
  
  public byte[] colorConvert(final long handle, byte[] src, byte[] dest) {
    final ColorTransform hostTransform = lookupHostTransform(handle);
    return hostTransform.colorConvert(src, dest);
  }
  
}
