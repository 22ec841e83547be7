/*
 * Serves classes from the runtime's Java 9+ system modules to the compiler on top of the
 * JavacFileManager behaviour. The module API is reached only through MethodAccess handles named by
 * method descriptors, so no Java 9 type appears in the code. listLocationsForModules wraps each
 * system module in a ModuleLocation. list, getJavaFileForInput and hasLocation send a
 * ModuleLocation to module-reader lookups and hand every other location to the superclass. Each
 * lookup opens its own ModuleReader and closes it in a finally block, and ModuleClass opens a
 * fresh reader whenever its bytes are read.
 */
package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.MethodAccess;

/**
 * Contains extensions to {@link JavacFileManager} providing service methods to use when
 * compiling with Java9 compiler.
 */
@Inaccessible
class Javac9FileManager extends JavacFileManager {

  /**
   * Handles for the module API, each named by owner, method and descriptor and tied to the
   * recompiler self test; only Stream_iterator carries a result type, so its invoke yields an
   * Iterator without a cast.
   */
  static final MethodAccess ModuleReference_open
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/lang/module/ModuleReference.open()Ljava/lang/module/ModuleReader;");
  static final MethodAccess ModuleReader_list
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/lang/module/ModuleReader.list()Ljava/util/stream/Stream;");
  static final MethodAccess<Iterator> Stream_iterator
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/util/stream/BaseStream.iterator()Ljava/util/Iterator;");
  static final MethodAccess ModuleReader_close
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/lang/module/ModuleReader.close()V");
  static final MethodAccess ModuleReference_descriptor
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/lang/module/ModuleReference.descriptor()Ljava/lang/module/ModuleDescriptor;");
  static final MethodAccess ModuleDescriptor_name
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/lang/module/ModuleDescriptor.name()Ljava/lang/String;");
  static final MethodAccess ModuleReader_find
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                         "java/lang/module/ModuleReader.find(Ljava/lang/String;)Ljava/util/Optional;");
  /**
   * Unlike ModuleReader_find, whose Optional holds a URI and is used only to test presence, this
   * handle's Optional holds the InputStream of the resource.
   */
  static final MethodAccess ModuleReader_open
      = new MethodAccess(BuiltInSelfTest.RECOMPILER,
                        "java/lang/module/ModuleReader.open(Ljava/lang/String;)Ljava/util/Optional;");

  protected Javac9FileManager(ClassLoaderReference loader, String[] imports, String function, byte[] bytecode) {
    super(loader, imports, function, bytecode);
  }

  @Override
  protected void addGuestBootstrapClasses(HashMap<String, AbstractClassFile> list, String packName) {
    //Only done when this class itself is loaded by the bootstrap loader.
    if (Javac9FileManager.class.getClassLoader() == null) {
      super.addGuestBootstrapClasses(list, packName);
    }
  }

  @Override
  public Iterable<Set<Location>> listLocationsForModules(Location location) throws IOException {
    // Locations are matched by their string form. For SYSTEM_MODULES the result is a list holding
    // exactly one set, with one ModuleLocation per module reference from
    // Java9Access.findAllSystemModules.
    if (location.toString().equals("SYSTEM_MODULES")) {
      Set allSystemMods = Java9Access.findAllSystemModules();
      HashSet<Location> set = new HashSet(allSystemMods.size());
      for (Object modRef: allSystemMods) {
        set.add(new ModuleLocation(location, modRef));
      }
      ArrayList<Set<Location>> list = new ArrayList(1);
      list.add(set);
      return list;
    }

    // Any other location has no module-oriented entries, so an empty list is returned rather than
    // null.
    return new ArrayList<Set<Location>>(0);
  }

  @Override
  public String inferBinaryName(JavaFileManager.Location loc, JavaFileObject file) {
    // A ModuleClass already stores its dotted class name, so that name is the binary name.
    if (file instanceof ModuleClass) {
      return ((ModuleClass)file).getDotName();
    } else {
      return super.inferBinaryName(loc, file);
    }
  }

  @Override
  public String inferModuleName(Location location) throws IOException {
    // For a ModuleLocation this reads the module name from its descriptor.
    return location.getName();
  }

  @Override
  public Iterable list(JavaFileManager.Location loc, String packName, Set set, boolean recurse) throws IOException {
    // Only module locations are listed from a module reader; class-path and other locations keep
    // the superclass listing.
    if (loc instanceof ModuleLocation) {
      return listModule((ModuleLocation)loc, packName, set, recurse);
    } else {
      return super.list(loc, packName, set, recurse);
    }
  }

  @Override
  public JavaFileObject getJavaFileForInput(Location loc, String className, JavaFileObject.Kind kind) throws IOException {
    if (loc instanceof ModuleLocation) {
      return getModuleClass((ModuleLocation)loc, className, kind);
    } else {
      return super.getJavaFileForInput(loc, className, kind);
    }
  }

  /**
   * A dotted name such as java.lang.String becomes the resource java/lang/String.class. If the
   * reader finds it, a ModuleClass is returned; if not, the result is null. Any Throwable is
   * reported to the recompiler self test and also yields null.
   */
  public ModuleClass getModuleClass(ModuleLocation modLoc, String className, JavaFileObject.Kind kind) {
    Object modReader = null;
    ModuleClass mc;
    try {
      Object modRef = modLoc.getModuleReference();
      modReader = ModuleReference_open.invoke(modRef);
      Object optional = ModuleReader_find.invoke(modReader, className.replace('.', '/')+".class");
      if (Java9Access.Optional_isPresent.invokeBoolean(optional)) {
        mc = new ModuleClass(modLoc, modRef, className);
      } else {
        mc = null;
      }
    } catch (Throwable error) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
      mc = null;
    } finally {
      // The reader is closed only if open succeeded, and a failing close is ignored so that it
      // cannot replace the result.
      if (modReader != null) {
        try {
          ModuleReader_close.invoke(modReader);
        } catch (Throwable ignore) {
          //ok, ignore
        }
      }
    }
    return mc;
  }
  @Override
  public boolean hasLocation(Location loc) {
    if (loc instanceof ModuleLocation) {
      // Every ModuleLocation counts as present without consulting the module.
      return true;
    } else {
      return super.hasLocation(loc);
    }
  }

  private Iterable listModule(ModuleLocation location, String packName, Set set, boolean recurse) throws IOException {
    // An empty package or a recursive listing is reported to the self test when it is enabled, but
    // the listing still runs.
    if (packName.length() == 0 || recurse) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
    }
    // For package java.util the prefix is java/util/. java/util/List.class is accepted because no
    // '/' follows the prefix. java/util/concurrent/Future.class is rejected because one does.
    String subdirs = packName.replace('.', '/')+'/';
    ArrayList<AbstractClassFile> classes = new ArrayList();
    Object modRef = location.getModuleReference();

    Object modReader = null;
    try {
      modReader = ModuleReference_open.invoke(modRef);
      Object stream = ModuleReader_list.invoke(modReader);
      Iterator iter = Stream_iterator.invoke(stream);
      while (iter.hasNext()) {
        String resource = iter.next().toString();
        //Only classes directly in the package, not in its subpackages.
        if (resource.startsWith(subdirs)
            && resource.endsWith(".class")
            && resource.indexOf('/', subdirs.length()) < 0) {
          // The text up to .class is taken and slashes become dots, so java/util/List.class yields
          // java.util.List.
          String className = resource.substring(0, resource.indexOf(".class"))
                             .replace('/', '.');
          classes.add(new ModuleClass(location, modRef, className));
        }
      }
    } catch (Throwable failed) {
      // On failure the classes collected so far are still returned, possibly none.
      BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
    } finally {
      if (modReader != null) {
        try {
          ModuleReader_close.invoke(modReader);
        } catch (Throwable ignore) {
          //ok, ignore
        }
      }
    }
    return classes;
  }
  /**
   * Class file entry for one class inside a module. It keeps the module location for naming and
   * the module reference for reading its bytes.
   */
  public static final class ModuleClass extends AbstractClassFile {
    private final ModuleLocation moduleLocation;
    private final Object moduleReference;

    /**
     *
     * @param modLoc the location of the module.
     * @param modRef the module reference of the module containing the class.
     * @param className the fully-qualified class name, separated by dots.
     */
    ModuleClass(ModuleLocation modLoc, Object modRef, String className) {
      super(null, className, JavaFileObject.Kind.CLASS);

      //module access is only available on Java 9+
      if (!JREInfo.getHostInfo().isJava9Plus()) {
        // The failure goes to the self test first, and the exception then stops construction, so
        // on older runtimes no instance is created.
        BuiltInSelfTest.RECOMPILER.failIfEnabled("For Java9+");
        throw new UnsupportedOperationException("For Java9+");
      }
      moduleLocation = modLoc;
      moduleReference = modRef;
    }
    public String getDotName() {
      return className;
    }
    public String getSlashName() {
      return getDotName().replace('.', '/');
    }

    /**
     * Returns a pseudo path of the class inside the module image.
     * @return the pseudo-name string.
     */
    @Override
    public String getName() {
      // For module java.base and class java.lang.String this gives
      // /modules/java.base/java/lang/String.class.
      return "/modules/" + moduleLocation.getName()
                         + "/" + getSlashName() + ".class";
    }
    @Override
    public InputStream openInputStream() throws IOException {
      Object modReader = null;
      InputStream stream;
      try {
        // A new reader is opened on every call. The stream is returned when the resource is
        // present, and null is returned when it is absent or when any step throws.
        modReader = ModuleReference_open.invoke(moduleReference);
        Object optional = ModuleReader_open.invoke(modReader, className.replace('.', '/')+".class");
        if (Java9Access.Optional_isPresent.invokeBoolean(optional)) {
          stream = (InputStream)Java9Access.Optional_get.invoke(optional);
        } else {
          stream = null;
        }
      } catch (Throwable error) {
        stream = null;
        BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
      } finally {
        if (modReader != null) {
          try {
            ModuleReader_close.invoke(modReader);
          } catch (Throwable ignore) {
            // Unlike the lookups in the enclosing class, a failing close here is reported to the
            // self test.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(ignore);
          }
        }
      }
      return stream;
    }
    @Override
    public String toString() {
      return "ModuleClass[" + className + "@" + moduleReference + "]";
    }
  }
  /**
   * Pairs the parent location, such as SYSTEM_MODULES, with one module reference. It is always
   * module-oriented and never an output location.
   */
  public static class ModuleLocation implements Location {
    private final Location location;
    private final Object moduleReference;

    ModuleLocation(Location loc, Object modRef) {
      location = loc;
      moduleReference = modRef;
    }
    public Object getModuleReference() {
      return moduleReference;
    }
    @Override
    public String getName() {
      // The name is not cached; each call reads the module descriptor again through the reference.
      Object modDesc = ModuleReference_descriptor.invoke(moduleReference);
      return ModuleDescriptor_name.invokeString(modDesc);
    }
    @Override
    public boolean isOutputLocation() {
      return false;
    }
    @Override
    public boolean isModuleOrientedLocation() {
      return true;
    }
    @Override
    public String toString() {
      // For the java.base module under SYSTEM_MODULES this gives SYSTEM_MODULES[java.base].
      return location.toString() + "[" + getName() + "]";
    }
  }
}
