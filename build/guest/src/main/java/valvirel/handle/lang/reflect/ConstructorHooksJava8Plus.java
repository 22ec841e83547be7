/*
 * Hooks Constructor methods on Java 8 runtimes, mostly by delegating to ExecutableHooks with
 * constructor-specific arguments such as the constructor modifier mask and erased parameter and
 * exception types. Several hooks here share a name with a hook in ConstructorHooksJava5Plus, where
 * the jre list is limited to ANY_4 through ANY_7, so on ANY_8 only these versions apply. The hooks
 * also supply the header text for string rendering, the annotated return and receiver types and
 * the parameter count.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotation;
import sun.reflect.annotation.TypeAnnotationParser;

@Inaccessible
public class ConstructorHooksJava8Plus extends ConstructorHooksJava5Plus {

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.toGenericString()Ljava/lang/String;",
      jre = {JREInfo.ANY_8})
  public static String toGenericString(Tag tag, Constructor impl) {
    // The constructor modifier mask limits which modifiers appear in the generated string.
    return ExecutableHooks.sharedToGenericString(tag, impl, Modifier.constructorModifiers(), false);
  }


  @MethodHookFor(
      method = "java/lang/reflect/Constructor.specificToGenericStringHeader(Ljava/lang/StringBuilder;)V",
      jre = {JREInfo.ANY_8})
  public static void specificToGenericStringHeader(Tag tag, Constructor impl, StringBuilder sb) {
    // A constructor has no return type to render generically, so its generic header is identical
    // to the plain one.
    specificToStringHeader(tag, impl, sb);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getGenericParameterTypes()[Ljava/lang/reflect/Type;",
      jre = {JREInfo.ANY_8})
  public static Type[] getGenericParameterTypes(Tag tag, Constructor impl) {
    return ExecutableHooks.getGenericParameterTypes(tag, impl);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getGenericExceptionTypes()[Ljava/lang/reflect/Type;",
      jre = {JREInfo.ANY_8})
  public static Type[] getGenericExceptionTypes(Tag tag, Constructor impl) {
    return ExecutableHooks.getGenericExceptionTypes(tag, impl);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.toString()Ljava/lang/String;",
      jre = {JREInfo.ANY_8})
  public static String toString(Tag tag, Constructor impl) {
    // Erased parameter and exception types are passed, so toString shows raw types even for a
    // generic constructor.
    return ExecutableHooks.sharedToString(tag, impl, Modifier.constructorModifiers(), false, impl.getParameterTypes(), impl.getExceptionTypes());
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.specificToStringHeader(Ljava/lang/StringBuilder;)V",
      jre = {JREInfo.ANY_8})
  public static void specificToStringHeader(Tag tag, Constructor impl, StringBuilder sb) {
    // Class.getTypeName of a non-array class gives its binary name, e.g. Outer$Inner for a nested
    // class.
    sb.append(impl.getDeclaringClass().getTypeName());
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
      jre = {JREInfo.ANY_8})
  public static Annotation getAnnotation(Tag tag, Constructor impl, Class annotationClass) {
    return ExecutableHooks.getAnnotation(tag, impl, annotationClass);
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getAnnotatedReturnType()Ljava/lang/reflect/AnnotatedType;",
      jre = {JREInfo.ANY_8})
  public static AnnotatedType getAnnotatedReturnType(Tag tag, Constructor impl) {
    // The declaring class is passed as the type whose annotations describe the constructor's
    // result.
    return ExecutableHooks.getAnnotatedReturnType0(tag, impl, impl.getDeclaringClass());
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getAnnotatedReceiverType()Ljava/lang/reflect/AnnotatedType;",
      jre = {JREInfo.ANY_8})
  public static AnnotatedType getAnnotatedReceiverType(Tag tag, Constructor impl) {
    // For a top-level declaring class the shared receiver logic is used. Otherwise the receiver is
    // built from the constructor's type annotation bytes and the declaring class's constant pool,
    // with the enclosing class as the annotated type under the METHOD_RECEIVER target.
    if (impl.getDeclaringClass().getEnclosingClass() == null) {
      return ExecutableHooks.getAnnotatedReceiverType(tag, impl);
    } else {
      return TypeAnnotationParser.buildAnnotatedType(
          ExecutableHooks.getTypeAnnotationBytes0(tag, impl),
          SharedSecrets.getJavaLangAccess().getConstantPool(impl.getDeclaringClass()),
          impl,
          impl.getDeclaringClass(),
          impl.getDeclaringClass().getEnclosingClass(),
          TypeAnnotation.TypeAnnotationTarget.METHOD_RECEIVER);
    }
  }

  @MethodHookFor(
      method = "java/lang/reflect/Constructor.getParameterCount()I",
      jre = {JREInfo.ANY_8})
  public static int getParameterCount(Tag tag, Constructor impl) {
    // The count comes from the backend rather than from the length of the parameter type array.
    return getBackend(tag).getParameterCount();
  }

}
