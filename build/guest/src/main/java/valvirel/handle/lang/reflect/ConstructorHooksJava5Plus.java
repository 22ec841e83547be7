/*
 * Replaces methods of java.lang.reflect.Constructor with static hooks that take a Tag and the
 * constructor itself, covering generic signatures, toGenericString and annotations. The generic
 * signature is fetched lazily from the backend reached through getBackend(tag) and cached in the
 * constructor's own signature field. The parsed ConstructorRepository is then built once from that
 * signature and a fresh factory and cached in genericInfo. Type parameters and generic parameter
 * and exception types read from that repository when a signature exists, and otherwise fall back
 * to the plain reflected values. Annotation queries are forwarded to AnnotationHooks with the same
 * backend.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.host.lang.reflect.ConstructorBackend;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.ConstructorRepository;
import sun.reflect.generics.scope.ConstructorScope;

@Inaccessible
public class ConstructorHooksJava5Plus extends ConstructorHooks {

  @MethodHookFor(method = "java/lang/reflect/Constructor.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
  public static TypeVariable[] getTypeParameters(Tag tag, Constructor impl) {
    // Only a constructor with a generic signature gets type variables from the parsed repository;
    // without one it has none.
    if (getSignature(tag, impl) != null)
      return getGenericInfo(tag, impl).getTypeParameters();

    return new TypeVariable[0];
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.toGenericString()Ljava/lang/String;",
      jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
  public static String toGenericString(Tag tag, Constructor impl) {
    try {
      // Pieces are appended in order: modifiers, type variables, declaring type name, parameters,
      // throws list. For example, a public constructor with type variable T, one T parameter and
      // an IOException throws clause yields "public <T> ", the type name, "(T)" and then " throws
      // java.io.IOException".
      StringBuilder sb = new StringBuilder();

      // The mask keeps only modifiers legal on a constructor, so other bits set in the modifiers
      // are not printed.
      int mod = getModifiers(tag, impl) & ConstructorBackend.constructorModifiers();
      if (mod != 0)
        sb.append(Modifier.toString(mod)).append(' ');

      TypeVariable<?>[] typeparms = getTypeParameters(tag, impl);

      if (typeparms.length > 0) {
        // The flag puts commas only between entries, with no spaces, so two variables print as
        // <K,V>.
        boolean first = true;
        sb.append('<');
        for (TypeVariable<?> typeparm : typeparms) {
          if (!first)
            sb.append(',');
          // Class objects can't occur here; no need to test
          // and call Class.getName().
          sb.append(typeparm.toString());
          first = false;
        }
        // The trailing space separates the closing bracket from the class name that follows.
        sb.append("> ");
      }

      sb.append(FieldHooks.getTypeName(null, null, getDeclaringClass(tag, impl)));
      sb.append('(');
      Type[] params = getGenericParameterTypes(tag, impl);
      for (int j = 0; j < params.length; j++) {
        // Raw Class entries are named through FieldHooks.getTypeName, while generic entries such
        // as a type variable or parameterized type use their own toString.
        String param = (params[j] instanceof Class) ? FieldHooks.getTypeName(null, null, (Class) params[j]) : (params[j].toString());
        // Only a trailing "[]" on the last parameter is rewritten, so String[] becomes String...
        // and int[][] becomes int[]...
        if (isVarArgs(tag, impl) && (j == params.length - 1)) // replace T[] with T...
          param = param.replaceFirst("\\[\\]$", "...");
        sb.append(param);
        if (j < (params.length - 1))
          sb.append(',');
      }
      sb.append(')');
      Type[] exceptions = getGenericExceptionTypes(tag, impl);
      if (exceptions.length > 0) {
        sb.append(" throws ");
        for (int k = 0; k < exceptions.length; k++) {
          // Unlike parameters, Class exception types are printed with Class.getName.
          sb.append((exceptions[k] instanceof Class) ? ((Class) exceptions[k]).getName() : exceptions[k].toString());
          if (k < (exceptions.length - 1))
            sb.append(',');
        }
      }
      return sb.toString();
    } catch (Exception e) {
      // Any exception raised while building the string is returned as its text inside angle
      // brackets instead of propagating.
      return "<" + e + ">";
    }
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getGenericParameterTypes()[Ljava/lang/reflect/Type;",
      jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
  public static Type[] getGenericParameterTypes(Tag tag, Constructor impl) {
    // Without a signature the erased parameter types are returned as the generic ones.
    if (getSignature(tag, impl) != null)
      return getGenericInfo(tag, impl).getParameterTypes();

    return getParameterTypes(tag, impl);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getGenericExceptionTypes()[Ljava/lang/reflect/Type;",
      jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
  public static Type[] getGenericExceptionTypes(Tag tag, Constructor impl) {
    Type[] result;
    // The assignment inside the condition runs only when a signature exists. An empty generic
    // exception list falls through to the plain exception types, so a signature without a throws
    // part still reports the declared exceptions.
    if (hasGenericInformation(tag, impl) &&
        (result = getGenericInfo(tag, impl).getExceptionTypes()).length > 0)
      return result;

    return getExceptionTypes(tag, impl);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getParameterAnnotations()[[Ljava/lang/annotation/Annotation;")
  public static Annotation[][] getParameterAnnotations(Tag tag, Constructor impl) {
    // Annotations resolve through the backend for the tag; the impl argument is not consulted here
    // or in the other annotation hooks.
    return AnnotationHooks.getParameterAnnotations(getBackend(tag));
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.isAnnotationPresent(Ljava/lang/Class;)Z")
  public static boolean isAnnotationPresent(Tag tag, Constructor impl, Class<? extends Annotation> annotationType) {
    return AnnotationHooks.isAnnotationPresent(getBackend(tag), annotationType);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
  public static Annotation[] getDeclaredAnnotations(Tag tag, Constructor impl) {
    return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getAnnotations()[Ljava/lang/annotation/Annotation;")
  public static Annotation[] getAnnotations(Tag tag, Constructor impl) {
    return AnnotationHooks.getAnnotations(getBackend(tag));
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
      jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
  public static Annotation getAnnotation(Tag tag, Constructor impl, Class annotationType) {
    return AnnotationHooks.getAnnotation(getBackend(tag), annotationType);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getRawAnnotations()[B")
  public static byte[] getRawAnnotations(Tag tag, Constructor impl) { return new byte[0]; }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getRawParameterAnnotations()[B")
  public static byte[] getRawParameterAnnotations(Tag tag, Constructor impl) { return new byte[0]; }

  /**
   * Reads and writes Constructor's private signature and genericInfo fields directly. These fields
   * are the caches that getSignature and getGenericInfo fill on first use.
   */
  public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
    private static String getSignature(Constructor constructor) { return constructor.signature; }
    private static void setSignature(Constructor constructor, String signature) { constructor.signature = signature; }

    protected static ConstructorRepository getGenericInfo(Constructor constructor) { return constructor.genericInfo; }
    protected static void setGenericInfo(Constructor constructor, ConstructorRepository genericInfo) { constructor.genericInfo = genericInfo; }
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getFactory()Lsun/reflect/generics/factory/GenericsFactory;")
  public static GenericsFactory getFactory(Tag tag, Constructor impl) {
    // A new factory is made on each call, scoped to this constructor so type variables in its
    // signature resolve against the constructor and its enclosing declarations.
    return CoreReflectionFactory.make(impl, ConstructorScope.make(impl));
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getGenericInfo()Lsun/reflect/generics/repository/ConstructorRepository;")
  public static ConstructorRepository getGenericInfo(Tag tag, Constructor impl) {
    // The repository is built on the first request and reused afterwards. Every caller in this
    // class checks for a signature before asking for it.
    if (PrivilegedAccessor.getGenericInfo(impl) == null) {
      PrivilegedAccessor.setGenericInfo(
          impl,
          ConstructorRepository.make(
              getSignature(tag, impl),
              getFactory(tag, impl))
      );
    }

    return PrivilegedAccessor.getGenericInfo(impl);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getSignature()Ljava/lang/String;")
  public static String getSignature(Tag tag, Constructor impl) {
    // A null field triggers a backend lookup. If the backend also yields null, the field stays
    // null and the lookup repeats on every call.
    if (PrivilegedAccessor.getSignature(impl) == null) {
      PrivilegedAccessor.setSignature(
          impl,
          getBackend(tag).getGenericSignature());
    }

    return PrivilegedAccessor.getSignature(impl);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.hasGenericInformation()Z")
  public static boolean hasGenericInformation(Tag tag, Constructor impl) {
    // This is the same signature test that getTypeParameters and getGenericParameterTypes make
    // inline.
    return getSignature(tag, impl) != null;
  }

}
