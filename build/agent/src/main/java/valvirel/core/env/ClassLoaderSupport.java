/*
 * Holds one process-wide ClassLoaderSupport implementation and exposes its protected Impl methods
 * through static wrappers. Each wrapper goes through getImpl, which fails when install has not
 * run. The exception is isApplicationLoader(ClassLoader), which just returns false in that case.
 * isCompatibleMethod builds on the installed platform loader. A method counts as compatible when
 * every type in its signature resolves to the very same Class through that loader.
 */
package valvirel.core.env;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;

public abstract class ClassLoaderSupport {
  private static ClassLoaderSupport support;

  public static void install(final ClassLoaderSupport support) {
    // install may run only once; a second call throws before the field or init is touched.
    if (ClassLoaderSupport.support != null) throw new IllegalStateException();
    // The field is set before init(), so code that init() calls can already reach getImpl.
    ClassLoaderSupport.support = support;
    support.init();
  }

  protected void init() {}

  public static boolean isLoaded() {
    return support != null;
  }

  private static ClassLoaderSupport getImpl() {
    final ClassLoaderSupport impl = support;
    if (impl != null) return impl;
    // fail() never returns normally; its AssertionError return type lets this line be written as a
    // throw, which the compiler needs.
    throw fail();
  }

  private static AssertionError fail() {
    BuiltInSelfTest.ENVIRONMENT.fail("ClassLoader support not loaded");
    throw new AssertionError("ClassLoader support not loaded");
  }

  protected abstract ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader loader);

  public static ClassLoaderReference asClassLoaderReference(ClassLoader loader) {
    return getImpl().asClassLoaderReferenceImpl(loader);
  }

  protected abstract ClassLoader asClassLoaderImpl(ClassLoaderReference ref);

  public static ClassLoader asClassLoader(final ClassLoaderReference ref) {
    return getImpl().asClassLoaderImpl(ref);
  }

  public static boolean isApplicationLoader(final ClassLoaderReference ref) {
    // Unlike the ClassLoader overload, this one calls asClassLoader first, so it still needs
    // support to be installed.
    return isApplicationLoader(asClassLoader(ref));
  }

  protected abstract boolean isApplicationLoaderImpl(final ClassLoader loader);

  public static boolean isApplicationLoader(final ClassLoader loader) {
    // support may not be loaded yet, so the next conditional is not just an optimization!
    return isLoaded() && getImpl().isApplicationLoaderImpl(loader);
  }

  protected abstract boolean isKernelClassImpl(Class clazz);

  public static boolean isKernelClass(final Class clazz) {
    return getImpl().isKernelClassImpl(clazz);
  }

  protected abstract ClassLoader getPlatformLoaderImpl();

  public static ClassLoader getPlatformLoader() {
    return getImpl().getPlatformLoaderImpl();
  }

  public static boolean isCompatibleMethod(final Method method) {
    // Outside a virtualized environment every method is accepted without loading anything.
    if (!Environment.getEnvironment().isVirtualized()) {
      // No additional isolation requirements
      return true;
    }
    // Every parameter, return and exception type must be compatible.
    final Class[] paramTypes = method.getParameterTypes();
    for (final Class next : paramTypes) {
      if (!isCompatibleType(next)) return false;
    }
    final Class returnType = method.getReturnType();
    if (!isCompatibleType(returnType)) return false;
    final Class[] exceptionTypes = method.getExceptionTypes();
    for (final Class next : exceptionTypes) {
      if (!isCompatibleType(next)) return false;
    }
    return true;
  }

  private static boolean isCompatibleType(Class type) {
    try {
      // Array types are stripped down to their element type, so String[][] is checked as String.
      while (type.isArray()) {
        type = type.getComponentType();
      }
      // Primitives, void included, always count as compatible; a void return type passes here.
      if (type.isPrimitive()) return true;
      // Compatible if the platform loader resolves the very same class.
      final Class other = getPlatformLoader().loadClass(NSLRSupport.encodeName(type.getName()));
      // Both classes must be the same Class object. A same-named class from another loader, a load
      // failure, or any Throwable all make the type incompatible.
      if (other == type) return true;
    } catch (final Throwable failed) {
      return false;
    }
    return false;
  }

  protected abstract InputStream getResourceAsStreamImpl(final ClassLoaderReference clr, final String classFile) throws IOException;

  public static InputStream getResourceAsStream(final ClassLoaderReference clr, final String classFile) throws IOException {
    return getImpl().getResourceAsStreamImpl(clr, classFile);
  }
}
