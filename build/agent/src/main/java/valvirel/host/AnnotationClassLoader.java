/*
 * Defines guest annotation types next to a peer backend, either a BootstrapClassLoader or a
 * ProxyCallbackClassLoader, and hands almost every other request to that peer. Class lookup tries
 * three sources in order: classes this loader defined, then four reflection and annotation
 * implementation classes taken from the host system loader, then the peer. Every result outside
 * those four host classes passes through KernelClassVerifier. A defined class has its ClassData
 * stored through the peer, and an annotation type is also recorded by name so later lookups find
 * it here first. The modifiers recorded from the class file are kept separately and take
 * precedence over those the defined class reports.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;

//CHECKSTYLE formatter:OFF
@Inaccessible
public final class AnnotationClassLoader extends ClassLoader implements ClassLoaderBackend {

  private final static boolean IS_JAVA8MINUS = JREInfo.getHostInfo().isJava8Minus();
  private final static boolean IS_DEBUG = DebugOptions.isDebug();

  /**
   * Loaded and cached by isGuestAnnotationProxy on its first successful lookup. A failed lookup
   * leaves it null, so the next call tries again.
   */
  private static Class guestProxyClass;

  /**
   * Non JLS annotation implementation classes, always loaded through the
   * host system class loader.
   */
  private static final Class[] HOST_ANNOTATION_IMPL_CLASSES;

  static {

    // init non JLS annotation classes
    try {
      ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
      // Resolving these through the system loader fixes the exact Class identities that the
      // identity comparisons below rely on. Any failure aborts static initialization of this class
      // with InternalError.
      HOST_ANNOTATION_IMPL_CLASSES = new Class[]{
        systemLoader.loadClass("java.lang.reflect.Proxy"),
        systemLoader.loadClass("java.lang.reflect.Method"),
        systemLoader.loadClass("java.lang.reflect.InvocationHandler"),
        systemLoader.loadClass("sun.reflect.annotation.AnnotationInvocationHandler")
      };

    } catch (Throwable t) {
      VMLog.__assert(false, t);
      throw new InternalError("Annotation error");
    }
  }

  /**
   * registerAsParallelCapable registers the calling class, so it has to be called from this
   * class's own static initializer. The result is only logged.
   */
  private static final boolean PARALLEL_CAPABLE;
  static {
    // register our loader as parallel capable
    PARALLEL_CAPABLE = ClassLoader.registerAsParallelCapable();
    VMLog.debug(LogCategory.PARALLEL_LOADING, AnnotationClassLoader.class.getSimpleName()
      + ".class registered as parallel capable=" + PARALLEL_CAPABLE);
  }

  static Object CREATE_LOCK;
  static {
    CREATE_LOCK = new Object();
  }

  /**
   * Matches by name. When clazz is non-null it must also be the identical host class, so a class
   * with the same name from another loader does not count. A null clazz makes this a name-only
   * test, used before anything is loaded.
   */
  private static boolean isHostAnnotationImplClass(String name, Class clazz) {
    for (Class annoClass : HOST_ANNOTATION_IMPL_CLASSES) {
      if (name.equals(annoClass.getName()) &&
        (clazz == null || clazz == annoClass)) {
        return true;
      }
    }
    return false;
  }


  public static boolean isHostAnnotationImplClass(Class clazz) {
    return isHostAnnotationImplClass(clazz.getName(), clazz);
  }


  /**
   * A null annotation yields false.
   */
  public static boolean isGuestAnnotationProxy(Annotation annotation) {
    if (annotation != null) {
      return isGuestAnnotationProxy(annotation.getClass());
    }
    return false;
  }


  /**
   * True for an annotation class that was not defined by any AnnotationClassLoader and that
   * extends the guest's java.lang.reflect.Proxy, which means a dynamic proxy created on the guest
   * side. If the guest Proxy class cannot be found, the result is false.
   */
  private static boolean isGuestAnnotationProxy(Class clazz) {
    if (clazz != null &&
      Annotation.class.isAssignableFrom(clazz) &&
      ! (clazz.getClassLoader() instanceof AnnotationClassLoader)) {
      if (guestProxyClass == null) {
        try {
          guestProxyClass = BootstrapClassLoader.getBootstrapClassLoader().
            loadGuestClass("java.lang.reflect.Proxy", false);
        } catch (ClassNotFoundException failed) {
          return false;
        }
      }
      return guestProxyClass.isAssignableFrom(clazz);
    }
    return false;
  }

  /**
   * Used only on Java 9 and later to make the duplicate-definition check and the definition one
   * atomic step.
   */
  private final Object DEFINE_CLASS_LOCK = new Object();
  /**
   * The peer loader, either a BootstrapClassLoader or a
   * ProxyCallbackClassLoader.
   */
  private final ClassLoaderBackend forOtherLoader;

  /**
   * The system class loader, used only for the HOST_ANNOTATION_IMPL_CLASSES names.
   */
  private final ClassLoader hostDependenciesLoader;

  /*
   * Keyed by the annotation class name, value is the defined class.
   */
  private final ConcurrentHashMap<String, Class> definedAnnotations;

  /*
   * Keyed by the annotation class name, value is the initial modifiers as seen on the class
   * file.
   */
  private final ConcurrentHashMap<String, Integer> originalModifiers;

  private final ContainerReference containerReference;


  public NativeMethodBinder getNativeMethodBinder() {
    return new NativeMethodBinder(false);
  }

  /**
   * The peer becomes both the parent loader and the delegate. Any peer that is neither of the two
   * accepted types throws IllegalArgumentException before any field is set.
   */
  AnnotationClassLoader(ContainerReference ref, ClassLoaderBackend peer) {

    super((ClassLoader)peer);

    final boolean idempotent =
      peer instanceof BootstrapClassLoader ||
      peer instanceof ProxyCallbackClassLoader;

    if (!idempotent) {
      throw new IllegalArgumentException();
    }

    this.forOtherLoader = peer;
    this.hostDependenciesLoader = ClassLoader.getSystemClassLoader();
    this.definedAnnotations = new ConcurrentHashMap<String, Class>();
    this.originalModifiers = new ConcurrentHashMap<String, Integer>();

    this.containerReference = ref;

    if (IS_DEBUG) {
      VMLog.debug(LogCategory.ANNOTATION_CLASSLOADER,
        "Created annotation loader " + this + " for peer " + peer);
    }
  }


  /**
   * The first value for a name wins, because putIfAbsent keeps the earliest entry. A later,
   * different value only triggers an assertion. Normalizing the key lets "Lpkg/A;" and "pkg.A"
   * share one entry.
   */
  public void setOriginalModifiers(String annotationClassName, int modifiers) {

    annotationClassName = getKeyName(annotationClassName);

    Integer prev = originalModifiers.putIfAbsent(annotationClassName, Integer.valueOf(modifiers));

    if (prev != null && prev != modifiers) {
      VMLog.__assert(false, "should not happen");
    }
  }

  /**
   * Reduces an internal name or descriptor to a dotted class name. Example "[[Lpkg/Foo;": the
   * replace gives "[[Lpkg.Foo;". The last '[' is at index 1, so start becomes 2. The 'L' at index
   * 2 moves start to 3. The ';' at index 10 sets the end, which yields "pkg.Foo". A plain
   * "pkg/Foo" simply becomes "pkg.Foo".
   */
  static String getKeyName(String hostClassName) {

    hostClassName = hostClassName.replace('/', '.');

    // it could be passed as an array type
    int startIndex = 0;
    int endIndex = hostClassName.length();
    int checkIndex;

    // check for array
    if ((checkIndex = hostClassName.lastIndexOf('[')) != -1) {
      startIndex = checkIndex + 1;
    }

    if (hostClassName.charAt(startIndex) == 'L') {
      startIndex++;
    }

    if ((checkIndex = hostClassName.indexOf(';')) != -1) {
      endIndex = checkIndex;
    }

    return hostClassName.substring(startIndex, endIndex);
  }


  /**
   * Strips array dimensions, so String[][] is keyed as "java.lang.String", the same key the string
   * form produces.
   */
  private static String getKeyName(Class hostClass) {

    while (hostClass.isArray()) {
      hostClass = hostClass.getComponentType();
    }

    return hostClass.getName();
  }


  /**
   * Returns the recorded class-file modifiers when they exist and logs a warning if the defined
   * class reports different ones. With no record, it falls back to the class's own modifiers.
   */
  public int getOriginalModifiers(Class annoClass) {

    if (annoClass.getClassLoader() != this) {
      VMLog.__assert(false, "should not happen");
    }

    final String className = getKeyName(annoClass);

    Integer value = originalModifiers.get(className);

    if (value != null) {

      if (annoClass.getModifiers() != value.intValue()) {
        VMLog.warn(LogCategory.ANNOTATION_CLASSLOADER, "Real modifiers=" + annoClass.getModifiers() +
          " for annotation class=" + className + " differ from original modifiers="+value.intValue());
      }

      // return original modifiers
      return value.intValue();

    } else {
      // should not happen, but better than NPE
      VMLog.error(LogCategory.ANNOTATION_CLASSLOADER, "Original modifiers missing for annotation class="+className);
      return annoClass.getModifiers();
    }
  }


  /**
   * Lock and parallel-capability queries are answered by the peer, so guest code sees the peer's
   * locking behaviour.
   */
  public Object getClassLoadingLockForGuest(String name, Object guestLock) {
    return forOtherLoader.getClassLoadingLockForGuest(name, guestLock);
  }


  public boolean registerAsParallelCapableForGuest(Class callerClass,
    boolean classLoaderIsSuperclass) {
    return forOtherLoader.registerAsParallelCapableForGuest(callerClass, classLoaderIsSuperclass);
  }


  public boolean isRegisteredAsParallelCapableForGuest(Class clazz) {
    return forOtherLoader.isRegisteredAsParallelCapableForGuest(clazz);
  }


  public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {
    return this;
  }


  /**
   * Compares by identity. A class that merely shares the name of a recorded annotation returns
   * false.
   */
  boolean isDefinedAnnotation(Class clazz) {
    String className = getKeyName(clazz);
    return definedAnnotations.get(className) == clazz;
  }

  public ContainerReference getContainerReference() {
    return containerReference;
  }


  /**
   * The four host implementation classes are returned without verification. Every other result
   * must pass KernelClassVerifier.verifyLoadClassForHost.
   */
  public Class<?> loadClass(String name) throws ClassNotFoundException {

    final String hostName = name;
    final String guestName = NSLRManager.decodeName(hostName);

    Class clazz = loadClassUnsafe(hostName, guestName, false);

    if (AnnotationClassLoader.isHostAnnotationImplClass(clazz)) {
      return clazz;
    }

    return KernelClassVerifier.verifyLoadClassForHost(hostName, clazz);
  }


  public Class<?> loadClass(String name, boolean resolve)
    throws ClassNotFoundException {

    final String hostName = name;
    final String guestName = NSLRManager.decodeName(hostName);

    Class clazz = loadClassUnsafe(hostName, guestName, resolve);
    if (AnnotationClassLoader.isHostAnnotationImplClass(clazz)) {
      return clazz;
    }

    return KernelClassVerifier.verifyLoadClassForHost(hostName, clazz);
  }

  public Class<?> loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
    return forOtherLoader.loadGuestClass(name, resolve);
  }


  /**
   * Lookup order is: already loaded here, then the host implementation classes by name from the
   * system loader, then the peer. A host implementation class coming back from the peer is
   * rejected with InternalError, because those classes may only arrive through the name path.
   */
  private Class<?> loadClassUnsafe(String hostName, String guestName, boolean resolve)
    throws ClassNotFoundException {

    Class<?> clazz;

    // check if already loaded
    if ((clazz = findLoadedClassImpl(hostName)) != null) {
      return clazz;
    }

    // check if special non JLS class
    if (isHostAnnotationImplClass(hostName, null)) {
      clazz = hostDependenciesLoader.loadClass(hostName);
      if (!isHostAnnotationImplClass(clazz)) {
        VMLog.__assert(false, "invalid class");
        throw new InternalError("Annotation error");
      }
      return clazz;
    }

    // if not already loaded, then delegate to other loader

    clazz = ((ClassLoader)forOtherLoader).loadClass(hostName);

    if (isHostAnnotationImplClass(clazz)) {
      // safety check
      VMLog.__assert(false, "invalid class");
      throw new InternalError("Annotation error");
    }

    return clazz;
  }


  /**
   * definedAnnotations is checked first. A class returned by findLoadedClass counts only if this
   * loader defined it and it is an annotation type, so other classes this loader defined are
   * reported as not loaded.
   */
  Class<?> findLoadedClassImpl(String hostName) {

    Class clazz = null;

    if ((clazz = definedAnnotations.get(hostName)) != null) {
      return clazz;
    }

    // only annotation classes defined by this loader itself are returned
    if ((clazz = super.findLoadedClass(hostName)) != null) {
      if (clazz.getClassLoader() == this && Annotation.class.isAssignableFrom(clazz)) {
        return clazz;
      }
    }
    return null;
  }


  /**
   * The guest name is encoded to its host form before the lookup, and the result, which may be
   * null, is passed through the verifier.
   */
  public Class<?> findLoadedGuestClass(String guestName) {
    return KernelClassVerifier.verifyFindLoadedClassForGuest(guestName,
      findLoadedClassImpl(NSLRManager.encodeName(guestName)));
  }


  public ClassLoaderProxy getClassLoaderProxy() {
    return forOtherLoader.getClassLoaderProxy();
  }


  public Object getGuestClassLoader() {
    return forOtherLoader.getGuestClassLoader();
  }

  /**
   * Assertion-status and resolve calls act on this loader itself, not on the peer.
   */
  public void resolveGuestClass(final Class<?> guestClass) {
    super.resolveClass(guestClass);
  }

  public void clearGuestAssertionStatus() {
    super.clearAssertionStatus();
  }


  public void setGuestClassAssertionStatus(String name, boolean flag) {
    super.setClassAssertionStatus(name, flag);
  }


  public void setGuestDefaultAssertionStatus(boolean flag) {
    super.setDefaultAssertionStatus(flag);
  }


  public void setGuestPackageAssertionStatus(String name, boolean flag) {
    super.setPackageAssertionStatus(name, flag);
  }


  /**
   * This loader accepts only processed class bytes. The unprocessed path asserts and throws
   * UnsupportedOperationException.
   */
  public Class<?> defineUnprocessedGuestClass(String name, byte[] data, int off, int len)
    throws ClassFormatError {
    VMLog.__assert(false, "should not be called");
    throw new UnsupportedOperationException();
  }


  /**
   * Before Java 9 the class is defined directly. On later versions, the existence check and the
   * definition run under DEFINE_CLASS_LOCK so two threads cannot both pass the check. A duplicate
   * raises LinkageError naming the guest loader's class with '.' replaced by '/', or "null" when
   * there is no guest loader.
   */
  public Class<?> defineProcessedGuestClass(String name, byte[] data, int off, int len, MemberInfo memberInfo)
    throws ClassFormatError
  {
    if (IS_JAVA8MINUS) {
      return defineAndRecordGuestClass(name, data, off, len, memberInfo);
    }

    synchronized (DEFINE_CLASS_LOCK) {
      Class prev = super.findLoadedClass(name);

      if (prev != null) {
        Object guestLoader = getGuestClassLoader();
        String loaderName = null;
        if (guestLoader != null) {
          loaderName = NSLRManager.decodeName(guestLoader.getClass());
          loaderName = loaderName.replace('.', '/');
        }

        throw new LinkageError(
          "loader (instance of " +
          loaderName + "): attempted duplicate class definition for" +
          " name: \"" + name + "\"");
      }
      return defineAndRecordGuestClass(name, data, off, len, memberInfo);
    }
  }


  /**
   * Defines the class, stores its ClassData through the peer and, for an annotation type, records
   * it in definedAnnotations.
   */
  private Class<?> defineAndRecordGuestClass(String name, byte[] data, int off, int len, MemberInfo memberInfo)
    throws ClassFormatError
  {
    // defineClass throws on bad bytes before anything is recorded. Storing ClassData through the
    // peer means the delegated getClassData later finds it.
    Class clazz = super.defineClass(name, data, off, len);
    setClassData(clazz, new ClassData(clazz, memberInfo));
    if (Annotation.class.isAssignableFrom(clazz)) definedAnnotations.put(getKeyName(clazz), clazz);
    return clazz;
  }


  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("AnnotationClassLoader[for=");
    sb.append(forOtherLoader.toString()).append("]");
    return sb.toString();
  }


  public byte[] getResourceForHost(String name) throws IOException {
    return forOtherLoader.getResourceForHost(name);
  }


  public String findResourceForGuest(String name) {
    return forOtherLoader.findResourceForGuest(name);
  }


  public String[] findResourcesForGuest(String name) throws IOException {
    return forOtherLoader.findResourcesForGuest(name);
  }


  public String isDisallowedClass(String realName) {
    return forOtherLoader.isDisallowedClass(realName);
  }


  /**
   * Returns the global recompiler rather than one obtained from the peer.
   */
  public GuestRecompiler getRecompiler() {
    return GuestRecompiler.getRecompiler();
  }


  public ClassData getClassData(Class clazz) {
    return forOtherLoader.getClassData(clazz);
  }


  public void setClassData(Class clazz, ClassData data) {
    forOtherLoader.setClassData(clazz, data);
  }

  public ClassLoaderBackend getPeerClassLoaderBackend() {
    return forOtherLoader;
  }

  /**
   * True for a class defined by any AnnotationClassLoader instance, not only this one.
   */
  public static boolean isDefinedClass(Class clazz) {
    return clazz.getClassLoader() instanceof AnnotationClassLoader;
  }


}
