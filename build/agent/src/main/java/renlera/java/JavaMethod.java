package renlera.java;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * Reflective handle to one method or constructor. At most one of the two accesses is set.
 */
public final class JavaMethod
{
  private static CachedMembers<JavaMethod> cachedMethods
                                = new CachedMembers<JavaMethod>();

  /**
   * Cached per current code block, as in JavaField.load. Unresolved symbols are cached as
   * instances that are not supported.
   */
  public static JavaMethod load(String symbol)
  {
    JavaMethod method = cachedMethods.findMember(symbol);
    if(method == null)
    {
      method = cachedMethods.saveMember(symbol, new JavaMethod().initCachedJavaMethod(symbol));
    }
    return method;
  }

  public static JavaMethod load(Class<?> clazz, String desc)
  {
    JavaMethod method = cachedMethods.findMember(clazz, desc);
    if(method == null)
      method = cachedMethods.saveMember(clazz, desc,
                                        new JavaMethod(clazz, desc));
    return method;
  }

  /**
   * Uses the same prefix filter and loader choice as JavaField. A symbol containing ".<init>("
   * resolves as a constructor, anything else as a method.
   */
  private JavaMethod initCachedJavaMethod(String symbol)
  {
    if(symbol == null ||
       symbol.startsWith("valvirel/core/") ||
       symbol.startsWith("com/obnonex/")     ||
       symbol.startsWith("renlera/")       ||
       symbol.startsWith("armr/"))
      return this;

    ClassLoader backend = CodeBlockTrampoline.currentCodeImplLoader();
    if(backend == null)
    {
      Class<?> callerClass = ReflectionUtils.getCallerClass(2);
      if(callerClass != null)
        backend = callerClass.getClassLoader();
    }

    if(backend == null || symbol == null)
      return this;

    if(symbol.contains(".<init>("))
    {
      constAccess = new ConstructorAccess(BuiltInSelfTest.ARMR,
                                          backend, symbol);
    }
    else
    {
      methodAccess = new MethodAccess(BuiltInSelfTest.ARMR,
                                      backend, symbol);
    }
    return this;
  }

  @Deprecated
  public JavaMethod(String symbol)
  {
    initCachedJavaMethod(symbol);
  }

  private JavaMethod() { }

  /**
   * nameAndDesc starting with "<init>(" selects a constructor. Class a.b.C with "run()V" becomes
   * "a/b/C.run()V". Access flagged by the environment is dropped.
   */
  @Deprecated
  public JavaMethod(Class<?> clazz, String nameAndDesc)
  {
    if(clazz == null || nameAndDesc == null)
      return;

    ClassLoader backend = clazz.getClassLoader();
    String decodedName = NSLRSupport.decodeName(clazz.getName());
    decodedName = decodedName.replace('.', '/') + "." + nameAndDesc;

    if(nameAndDesc.startsWith("<init>("))
    {
      ConstructorAccess access = new ConstructorAccess(BuiltInSelfTest.ARMR,
                                                       backend, decodedName);
      if(!access.isSupported() ||
         Environment.getEnvironment().isObnonexClass(access.getDeclaringClass()))
        return;

      constAccess = access;
    }
    else
    {
      MethodAccess access = new MethodAccess(BuiltInSelfTest.ARMR,
                                             backend, decodedName);
      if(!access.isSupported() ||
         Environment.getEnvironment().isObnonexClass(access.getDeclaringClass()))
        return;

      methodAccess = access;
    }
  }

  public boolean isSupported()
  {
    if(methodAccess != null)
      return methodAccess.isSupported();
    else if(constAccess != null)
      return constAccess.isSupported();
    else
      return false;
  }

  /**
   * For a constructor, target is ignored and a new instance is returned. Null means unsupported or
   * a null result. Exceptions from invoke or newInstance are not caught here.
   */
  public Object call(Object target, Object ... params)
  {
    if(methodAccess != null && methodAccess.isSupported())
      return methodAccess.invoke(target, params);
    else if(constAccess != null && constAccess.isSupported())
      return constAccess.newInstance(params);
    else
      return null;
  }

  private MethodAccess methodAccess;
  private ConstructorAccess constAccess;
}
