/*
 * Supplies static replacements for selected methods of java.lang.reflect.Executable and for
 * ConstructorRepository.getParameterTypes, each hook taking a Tag and the receiver ahead of the
 * original arguments. Per-executable facts such as parameter count, varargs and synthetic flags,
 * parameter backends, annotations and raw type-annotation bytes come from an ExecutableBackend
 * stored in the tag's reference. The toString and toGenericString forms are assembled from
 * printModifiersIfNonzero, the executable's own header writers and comma-joining helpers.
 * Parameter arrays and reified parameter types are cached in fields of the executable or
 * repository, reached through the nested PrivilegedAccessor, and callers get clones of those
 * caches.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.handle.lang.AnnotationHooksJava8Plus;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.ParameterBackend;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotation;
import sun.reflect.annotation.TypeAnnotationParser;
import sun.reflect.generics.repository.ConstructorRepository;
import sun.reflect.generics.tree.MethodTypeSignature;
import sun.reflect.generics.tree.TypeSignature;
import sun.reflect.generics.visitor.Reifier;

/**
 * Holds only static members; each hook's parameters are the Tag, the receiver, then the arguments
 * named in its MethodHookFor descriptor in order, and its return type matches that descriptor.
 */
@Inaccessible
public final class ExecutableHooks {
    ///////////////////////////////////////////////////////////////////////////
    // Host Frontend Hooks                                                   //
    ///////////////////////////////////////////////////////////////////////////

    @KeepClassMember
    public static ExecutableBackend getExecutableBackend(Executable executable) {
        // Looks up the tag attached to this executable, then reads the backend from it the same
        // way the hooks below do.
        return getBackend(TagAccessor.getTag(executable));
    }

    private static ExecutableBackend getBackend(Tag tag) {
        // A reference of another type fails here with ClassCastException; a null reference passes
        // the cast and only fails when a backend method is called on it.
        return (ExecutableBackend)tag.reference;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recompiled Method Hooks                                               //
    ///////////////////////////////////////////////////////////////////////////

    @MethodHookFor(method = "java/lang/reflect/Executable.separateWithCommas([Ljava/lang/Class;Ljava/lang/StringBuilder;)V")
    public static void separateWithCommas(Tag tag, Executable impl, Class<?>[] types, StringBuilder sb) {
        // Joins names with bare commas and no spaces; getTypeName gives source-style array names,
        // so {int[].class, String.class} becomes "int[],java.lang.String". An empty array appends
        // nothing.
        for (int j = 0; j < types.length; j++) {
            sb.append(types[j].getTypeName());
            if (j < types.length - 1)
                sb.append(",");
        }
    }

    /**
     * When no masked bit is set, or the method is default, the else branch places "default" after
     * the access modifier and before the rest: a default method with PUBLIC in mod prints "public
     * default ". A non-default public static method prints Modifier.toString's own order, "public
     * static ". With mod zero and isDefault false nothing is appended.
     */
    @MethodHookFor(method = "java/lang/reflect/Executable.printModifiersIfNonzero(Ljava/lang/StringBuilder;IZ)V")
    public static void printModifiersIfNonzero(Tag tag, Executable impl, StringBuilder sb, int mask, boolean isDefault) {
        // Only bits also present in the caller's mask are considered, so modifiers not allowed for
        // this kind of executable are never printed.
        int mod = impl.getModifiers() & mask;
        if (mod != 0 && !isDefault) {
            sb.append(Modifier.toString(mod)).append(' ');
        } else {
            int access_mod = mod & PrivilegedAccessor.ACCESS_MODIFIERS;
            if (access_mod != 0)
                sb.append(Modifier.toString(access_mod)).append(' ');
            if (isDefault)
                sb.append("default ");
            // Access bits are cleared here because they were already printed above; without this
            // they would appear twice.
            mod = (mod & ~PrivilegedAccessor.ACCESS_MODIFIERS);
            if (mod != 0)
                sb.append(Modifier.toString(mod)).append(' ');
        }
    }

    /**
     * Builds modifiers, then the header the executable writes for itself, then the parenthesised
     * erased parameter list and an optional throws clause; any Exception while building is
     * returned as "<" + exception + ">" instead of propagating.
     */
    @MethodHookFor(method = "java/lang/reflect/Executable.sharedToString(IZ[Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/String;")
    public static String sharedToString(Tag tag, Executable impl, int modifierMask, boolean isDefault, Class<?>[] parameterTypes, Class<?>[] exceptionTypes) {
        try {
            StringBuilder sb = new StringBuilder();

            // Modifiers must be written before the header so the result reads like a declaration.
            printModifiersIfNonzero(tag, impl, sb, modifierMask, isDefault);
            PrivilegedAccessor.specificToStringHeader(impl, sb);

            sb.append('(');
            separateWithCommas(tag, impl, parameterTypes, sb);
            sb.append(')');
            // The throws clause is only added when at least one exception type exists, using the
            // same bare-comma joining as the parameters.
            if (exceptionTypes.length > 0) {
                sb.append(" throws ");
                separateWithCommas(tag, impl, exceptionTypes, sb);
            }
            return sb.toString();
        } catch (Exception e) {
            return "<" + e + ">";
        }
    }

    /**
     * Same layout as sharedToString but with generic types, and with type parameters inserted
     * between modifiers and header; errors are likewise turned into "<" + exception + ">".
     */
    @MethodHookFor(method = "java/lang/reflect/Executable.sharedToGenericString(IZ)Ljava/lang/String;")
    public static String sharedToGenericString(Tag tag, Executable impl, int modifierMask, boolean isDefault) {
        try {
            StringBuilder sb = new StringBuilder();
            printModifiersIfNonzero(tag, impl, sb, modifierMask, isDefault);

            // Type variables T and U produce "<T,U> ", with the trailing space separating them
            // from the header.
            TypeVariable<?>[] typeparms = impl.getTypeParameters();
            if (typeparms.length > 0) {
                boolean first = true;
                sb.append('<');
                for (TypeVariable<?> typeparm : typeparms) {
                    if (!first)
                        sb.append(',');
                    sb.append(typeparm.toString());
                    first = false;
                }
                sb.append("> ");
            }

            PrivilegedAccessor.specificToGenericStringHeader(impl, sb);

            sb.append('(');
            // Goes through the hook below, so an executable without generic information yields its
            // erased classes here.
            Type[] params = getGenericParameterTypes(tag, impl);
            for (int j = 0; j < params.length; j++) {
                String param = (params[j].getTypeName());
                // Only the last parameter of a varargs executable changes, and only a trailing
                // "[]" is replaced: "java.lang.String[]" becomes "java.lang.String...", and
                // "int[][]" becomes "int[]...".
                if (isVarArgs(tag, impl) && (j == params.length - 1))
                    param = param.replaceFirst("\\[\\]$", "...");
                sb.append(param);
                if (j < (params.length - 1))
                    sb.append(',');
            }
            sb.append(')');
            // Uses generic exception types when present and non-empty, otherwise erased ones, as
            // decided by the hook below.
            Type[] exceptions = getGenericExceptionTypes(tag, impl);
            if (exceptions.length > 0) {
                sb.append(" throws ");
                for (int k = 0; k < exceptions.length; k++) {
                    // Plain classes print via getName, so nested classes appear with '$'; type
                    // variables and other Type values print via toString.
                    sb.append((exceptions[k] instanceof Class) ?
                            ((Class) exceptions[k]).getName() :
                            exceptions[k].toString());
                    if (k < (exceptions.length - 1))
                        sb.append(',');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "<" + e + ">";

        }
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getParameterCount()I")
    public static int getParameterCount(Tag tag, Executable impl) {
        // The count comes from the backend rather than from the length of any parameter-type
        // array.
        return getBackend(tag).getParameterCount();
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getGenericParameterTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getGenericParameterTypes(Tag tag, Executable impl) {
        // With a generic signature the repository's reified types are returned; otherwise the
        // erased Class array stands in.
        if (PrivilegedAccessor.hasGenericInformation(impl))
            return (PrivilegedAccessor.getGenericInfo(impl)).getParameterTypes();
        else
            return impl.getParameterTypes();
    }

    /**
     * Reifies each signature once and caches the result in the repository's paramTypes; a
     * TypeNotPresentException for one signature is logged and that type is dropped, so the array
     * may be shorter than the signature count. With three signatures where the second cannot be
     * resolved, j ends at 2 and i at 3, and the cached array holds the first and third types.
     */
    @MethodHookFor(method = "sun/reflect/generics/repository/ConstructorRepository.getParameterTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getParameterTypes(Tag tag, ConstructorRepository impl) {
        // lazily initialize parameter types
        if (PrivilegedAccessor.getParamTypes(impl) == null) {
            TypeSignature[] pts = PrivilegedAccessor.getTypeSignatures(impl);
            Type[] ps = new Type[pts.length];
            int i = 0;
            int j = 0;
            for (i = 0; i < pts.length; i++) {
                try {
                    // The reifier is fetched for each signature, and its result is read
                    // immediately after the visit so it belongs to that signature.
                    Reifier r = PrivilegedAccessor.getReifier(impl);
                    pts[i].accept(r);
                    ps[j] = r.getResult();
                    j++;
                } catch (TypeNotPresentException e) {
                    VMLog.info(LogCategory.REFLECT_HANDLE,
                            "Workaround Java 11 Host - ConstructorRepository.getParameterTypes() suppressing exception: " + e.getMessage());
                }
            }
            // j lags i only when something was dropped; the filled prefix is then copied into an
            // exactly sized array so no null slots remain.
            if (j < i) {
                Type[] psFiltered = new Type[j];
                for (i = 0; i < j; i++) {
                    psFiltered[i] = ps[i];
                }
                ps = psFiltered;
            }
            // Once stored, the cache is non-null and later calls skip reification, including any
            // retry of types that failed.
            PrivilegedAccessor.setParamTypes(impl, ps);
        }
        // A clone is returned so callers cannot alter the cached array.
        return (PrivilegedAccessor.getParamTypes(impl)).clone();
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getParameters()[Ljava/lang/reflect/Parameter;")
    public static Parameter[] getParameters(Tag tag, Executable impl) {
        // Reads the cache field on the executable; it stays null until a full array has been built
        // and stored.
        Parameter[] parameters = PrivilegedAccessor.getParameters(impl);
        if (parameters == null) {
            ParameterBackend[] backends = getBackend(tag).getParameters();
            // A null from the backend leaves nothing cached, so the backend is asked again on each
            // later call and null is returned.
            if (backends != null) {
                parameters = new Parameter[backends.length];
                // The array is filled first and stored only once every element has been created.
                for (int i = 0; i < backends.length; i++)
                    parameters[i] = ParameterHooks.newParameter(backends[i], impl, i);
                PrivilegedAccessor.setParameters(impl, parameters);
            }
        }
        // Returning a clone keeps the cached array intact if the caller writes to it.
        return parameters == null ? null : parameters.clone();
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getGenericExceptionTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getGenericExceptionTypes(Tag tag, Executable impl) {
        Type[] result;
        // The generic list is taken only when generic information exists and it is non-empty; an
        // empty generic list falls back to the erased exception classes.
        if (PrivilegedAccessor.hasGenericInformation(impl) && ((result = (PrivilegedAccessor.getGenericInfo(impl)).getExceptionTypes()).length > 0))
            return result;
        else
            return impl.getExceptionTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.isVarArgs()Z")
    public static boolean isVarArgs(Tag tag, Executable impl) {
        // Read from the backend, not from the modifier bits of the executable.
        return getBackend(tag).isVarArgs();
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.isSynthetic()Z")
    public static boolean isSynthetic(Tag tag, Executable impl) {
        return getBackend(tag).isSynthetic();
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotatedReceiverType()Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType getAnnotatedReceiverType(Tag tag, Executable impl) {
        // A static executable has no receiver, so there is nothing to annotate and null is
        // returned.
        if (Modifier.isStatic(impl.getModifiers()))
            return null;

        // The declaring class serves both as the container and as the receiver type being
        // annotated, resolved against its constant pool.
        return TypeAnnotationParser.buildAnnotatedType(getTypeAnnotationBytes0(tag, impl),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(impl.getDeclaringClass()),
                impl,
                impl.getDeclaringClass(),
                impl.getDeclaringClass(),
                TypeAnnotation.TypeAnnotationTarget.METHOD_RECEIVER);
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotatedParameterTypes()[Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType[] getAnnotatedParameterTypes(Tag tag, Executable impl) {
        // The type list comes from getAllGenericParameterTypes so it lines up with every parameter
        // slot, synthetic or implicit ones included.
        return TypeAnnotationParser.buildAnnotatedTypes(getTypeAnnotationBytes0(tag, impl),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(impl.getDeclaringClass()),
                impl,
                impl.getDeclaringClass(),
                getAllGenericParameterTypes(tag, impl),
                TypeAnnotation.TypeAnnotationTarget.METHOD_FORMAL_PARAMETER);
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotatedExceptionTypes()[Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType[] getAnnotatedExceptionTypes(Tag tag, Executable impl) {
        // Exception types are taken from the executable's public getGenericExceptionTypes rather
        // than from the hook above.
        return TypeAnnotationParser.buildAnnotatedTypes(getTypeAnnotationBytes0(tag, impl),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(impl.getDeclaringClass()),
                impl,
                impl.getDeclaringClass(),
                impl.getGenericExceptionTypes(),
                TypeAnnotation.TypeAnnotationTarget.THROWS);
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getDeclaredAnnotations(Tag tag, Executable impl) {
        // Annotations are taken from the backend instead of being parsed from the executable.
        return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotations(Tag tag, Executable impl) {
        return AnnotationHooks.getAnnotations(getBackend(tag));
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
    public static Annotation getAnnotation(Tag tag, Executable impl, Class annotationType) {
        return AnnotationHooks.getAnnotation(getBackend(tag), annotationType);
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotationsByType(Tag tag, Executable impl, Class annotationClass) {
        return AnnotationHooksJava8Plus.getAnnotationsByType(getBackend(tag), annotationClass);
    }

    /**
     * Every annotated-type hook in this class reads its raw bytes through this method.
     */
    @MethodHookFor(method = "java/lang/reflect/Executable.getTypeAnnotationBytes0()[B")
    public static byte[] getTypeAnnotationBytes0(Tag tag, Executable impl) {
        return getBackend(tag).getTypeAnnotationBytes();
    }

    /**
     * Returns the same backend bytes as getTypeAnnotationBytes0.
     */
    @MethodHookFor(method = "java/lang/reflect/Executable.getTypeAnnotationBytes()[B")
    public static byte[] getTypeAnnotationBytes(Tag tag, Executable impl) {
        return getTypeAnnotationBytes0(tag, impl);
    }

    @MethodHookFor(method = "java/lang/reflect/Executable.getAnnotatedReturnType0(Ljava/lang/reflect/Type;)Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType getAnnotatedReturnType0(Tag tag, Executable impl, Type returnType) {
        // The caller supplies the return type, so this one parser call serves any return type
        // passed in.
        return TypeAnnotationParser.buildAnnotatedType(getTypeAnnotationBytes0(tag, impl),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(impl.getDeclaringClass()),
                impl,
                impl.getDeclaringClass(),
                returnType,
                TypeAnnotation.TypeAnnotationTarget.METHOD_RETURN);
    }

    /**
     * Produces one type per erased parameter, using parameter metadata to decide which slots
     * receive generic types. Synthetic or implicit slots keep their erased class and explicit ones
     * take generic types in order: erased [Outer, List] with params[0] implicit and generic
     * [List<String>] gives [Outer, List<String>].
     */
    @MethodHookFor(method = "java/lang/reflect/Executable.getAllGenericParameterTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getAllGenericParameterTypes(Tag tag, Executable impl) {
        final boolean genericInfo = PrivilegedAccessor.hasGenericInformation(impl);

        if (!genericInfo)
            return impl.getParameterTypes();
        else {
            final Type[] genericParamTypes = impl.getGenericParameterTypes();
            final Type[] nonGenericParamTypes = impl.getParameterTypes();
            final Type[] out = new Type[nonGenericParamTypes.length];
            final Parameter[] params = getParameters(tag, impl);
            int explicitCount = 0;
            if (params != null)
                for (Parameter p : params)
                    if (!p.isSynthetic() && !p.isImplicit())
                        explicitCount++;
            // Metadata is trusted only when the backend reports parameters, the Parameter array
            // matches the erased count, and explicit slots do not outnumber generic types, which
            // keeps fromidx inside genericParamTypes.
            final boolean realParamData = getBackend(tag).getParameterCount() > 0 && params != null
                    && params.length == out.length && explicitCount <= genericParamTypes.length;
            int fromidx = 0;
            if (realParamData) {
                for (int i = 0; i < out.length; i++) {
                    Parameter param = params[i];
                    if (param.isSynthetic() || param.isImplicit())
                        out[i] = nonGenericParamTypes[i];
                    else {
                        out[i] = genericParamTypes[fromidx];
                        fromidx++;
                    }
                }
                return out;
            } else
                return genericParamTypes.length == nonGenericParamTypes.length ? genericParamTypes : nonGenericParamTypes;
        }
    }

    /**
     * Gives the hooks static access to each non-public member of Executable and
     * ConstructorRepository they use.
     */
    @Inaccessible
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Marks the bits printModifiersIfNonzero prints ahead of "default".
         */
        public static final int ACCESS_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;

        private static Parameter[] getParameters(Executable executable) {
            // Backing field of the parameter cache that getParameters fills and clones.
            return executable.parameters;
        }

        private static void setParameters(Executable executable, Parameter[] parameters) {
            executable.parameters = parameters;
        }

        public static void specificToStringHeader(Executable executable, StringBuilder sb) {
            executable.specificToStringHeader(sb);
        }

        public static ConstructorRepository getGenericInfo(Executable executable) {
            return executable.getGenericInfo();
        }

        public static boolean hasGenericInformation(Executable executable) {
            return executable.hasGenericInformation();
        }

        public static void specificToGenericStringHeader(Executable executable, StringBuilder sb) {
            executable.specificToGenericStringHeader(sb);
        }

        public static TypeSignature[] getTypeSignatures(ConstructorRepository repo) {
            // Assumes the repository's tree is a MethodTypeSignature; any other tree type fails
            // with ClassCastException.
            return ((MethodTypeSignature) repo.getTree()).getParameterTypes();
        }

        public static Type[] getParamTypes(ConstructorRepository repo) {
            // A null value means the parameter types have not been reified yet; getParameterTypes
            // uses this to decide when to fill it.
            return (repo.paramTypes);
        }

        public static void setParamTypes(ConstructorRepository repo, Type[] ps) {
            repo.paramTypes = ps;
        }

        public static Reifier getReifier(ConstructorRepository repo) {
            return repo.getReifier();
        }
    }
}
