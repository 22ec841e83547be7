/*
 * Builds, once per run, a sorted list of JDK class names in dotted form that fits the host JRE,
 * and caches it for later calls. The core list starts from a fixed base of slash-separated names.
 * Reflection accessor names, whose package depends on the host version checks, are added to it.
 * Version-specific extras then come from getJava8Names, getJava13MinusNames and an inline RMI
 * activation list, and further names are added by probing StringBuilder's superclass and the
 * interfaces of Integer and Class. Every list goes through sortAndValidateAndDottify, which turns
 * slashes into dots, sorts, and throws InternalError on an empty or duplicate entry. isJava8Name
 * checks one name against the cached Java 8 extras.
 */
package valvirel.unsafe;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Type;
import java.util.Arrays;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;

/**
 * All members are static and hold lazily built caches; the shown code never creates an instance.
 */
@Inaccessible
public class FTHelper {

    /**
     * Cached result of __get_LUNI_core_list. It stays null until the first build finishes, and
     * then every later call returns this same array rather than a copy.
     */
    private static String[] lunicoreList = null;
    /**
     * Cached Java 8 extras in sorted, dotted form, filled lazily by getJava8Names. Both the core
     * list and isJava8Name read it.
     */
    private static String[] java8Names = null;
    /**
     * Cached extras that are added to the core list only when isJava13Minus reports true;
     * getJava13MinusNames fills it lazily.
     */
    private static String[] java13MinusNames = null;

    /**
     * The method is synchronized on the class, so two threads can't both see lunicoreList as null
     * and build it twice. The steps below run once: base array, version-flag extras, then runtime
     * probes, then one final dottify, sort and check. Because the final pass sorts, the order in
     * which entries are added never affects the result.
     */
    public static synchronized String[] __get_LUNI_core_list() {
        if (lunicoreList == null) {
            // Entries here use slashes like internal class names; the final
            // sortAndValidateAndDottify turns them into dots. A name added here must not also be
            // added by a later step, or the final duplicate check throws InternalError.
            String[] defaultList = new String[] {
                    "java/io/Closeable",
                    "java/io/DataInput",
                    "java/io/DataOutput",
                    "java/io/Flushable",
                    "java/io/InputStream",
                    "java/io/ObjectInput",
                    "java/io/ObjectInputValidation",
                    "java/io/ObjectOutput",
                    "java/io/OutputStream",
                    "java/io/Serializable",
                    "java/lang/Appendable",
                    "java/lang/AutoCloseable",
                    "java/lang/Boolean",
                    "java/lang/Byte",
                    "java/lang/CharSequence",
                    "java/lang/Character",
                    "java/lang/Class",
                    "java/lang/Cloneable",
                    "java/lang/Comparable",
                    "java/lang/Deprecated",
                    "java/lang/Double",
                    "java/lang/Enum",
                    "java/lang/Float",
                    "java/lang/ClassValue",
                    "java/lang/Integer",
                    "java/lang/Long",
                    "java/lang/Math",
                    "java/lang/Number",
                    "java/lang/Object",
                    "java/lang/Override",
                    "java/lang/Runnable",
                    "java/lang/SafeVarargs",
                    "java/lang/Short",
                    "java/lang/StrictMath",
                    "java/lang/String",
                    "java/lang/StringBuffer",
                    "java/lang/StringBuilder",
                    "java/lang/SuppressWarnings",
                    "java/lang/Void",
                    "java/lang/annotation/Annotation",
                    "java/lang/annotation/Documented",
                    "java/lang/annotation/ElementType",
                    "java/lang/annotation/Inherited",
                    "java/lang/annotation/Target",
                    "java/lang/annotation/Retention",
                    "java/lang/annotation/RetentionPolicy",
                    "java/lang/invoke/CallSite",
                    "java/lang/invoke/ConstantCallSite",
                    "java/lang/invoke/MethodHandle",
                    "java/lang/invoke/MethodHandles",
                    "java/lang/invoke/MethodHandles$Lookup",
                    "java/lang/invoke/MethodType",
                    "java/lang/invoke/MutableCallSite",
                    "java/lang/invoke/SwitchPoint",
                    "java/lang/invoke/VolatileCallSite",
                    "java/lang/ref/PhantomReference",
                    "java/lang/ref/Reference",
                    "java/lang/ref/ReferenceQueue",
                    "java/lang/ref/SoftReference",
                    "java/lang/ref/WeakReference",
                    "java/lang/reflect/AnnotatedElement",
                    "java/lang/reflect/GenericDeclaration",
                    "java/lang/reflect/Type",
                    "java/lang/reflect/TypeVariable",
                    "java/text/CharacterIterator",
                    "java/util/Enumeration",

                    // reflection accessor types; package depends on the host JRE
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/ConstructorAccessor" : "jdk/internal/reflect/ConstructorAccessor",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/ConstructorAccessorImpl" : "jdk/internal/reflect/ConstructorAccessorImpl",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/FieldAccessor" : "jdk/internal/reflect/FieldAccessor",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/FieldAccessorImpl" : "jdk/internal/reflect/FieldAccessorImpl",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/MagicAccessorImpl" : "jdk/internal/reflect/MagicAccessorImpl",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/MethodAccessor" : "jdk/internal/reflect/MethodAccessor",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/MethodAccessorImpl" : "jdk/internal/reflect/MethodAccessorImpl",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/SerializationConstructorAccessorImpl" : "jdk/internal/reflect/SerializationConstructorAccessorImpl",

                    "java/awt/AWTError",
                    "java/awt/AWTException",
                    "java/awt/FontFormatException",
                    "java/awt/HeadlessException",
                    "java/awt/IllegalComponentStateException",
                    "java/awt/color/CMMException",
                    "java/awt/color/ProfileDataException",
                    "java/awt/datatransfer/MimeTypeParseException",
                    "java/awt/dnd/InvalidDnDOperationException",
                    "java/awt/geom/IllegalPathStateException",
                    "java/awt/geom/NoninvertibleTransformException",
                    "java/awt/image/ImagingOpException",
                    "java/awt/image/RasterFormatException",
                    "java/awt/print/PrinterIOException",
                    "java/awt/print/PrinterAbortException",
                    "java/awt/print/PrinterException",
                    "java/beans/IntrospectionException",
                    "java/io/CharConversionException",
                    "java/io/EOFException",
                    "java/io/Externalizable",
                    "java/io/FileNotFoundException",
                    "java/io/IOError",
                    "java/io/IOException",
                    "java/io/InterruptedIOException",
                    "java/io/InvalidClassException",
                    "java/io/InvalidObjectException",
                    "java/io/NotActiveException",
                    "java/io/NotSerializableException",
                    "java/io/ObjectStreamException",
                    "java/io/StreamCorruptedException",
                    "java/io/SyncFailedException",
                    "java/io/UTFDataFormatException",
                    "java/io/UnsupportedEncodingException",
                    "java/io/WriteAbortedException",
                    "java/lang/AbstractMethodError",
                    "java/lang/ArithmeticException",
                    "java/lang/ArrayIndexOutOfBoundsException",
                    "java/lang/ArrayStoreException",
                    "java/lang/AssertionError",
                    "java/lang/BootstrapMethodError",
                    "java/lang/ClassCastException",
                    "java/lang/ClassCircularityError",
                    "java/lang/ClassFormatError",
                    "java/lang/ClassNotFoundException",
                    "java/lang/CloneNotSupportedException",
                    "java/lang/Error",
                    "java/lang/Exception",
                    "java/lang/ExceptionInInitializerError",
                    "java/lang/IllegalAccessError",
                    "java/lang/IllegalAccessException",
                    "java/lang/IllegalArgumentException",
                    "java/lang/IllegalMonitorStateException",
                    "java/lang/IllegalStateException",
                    "java/lang/IllegalThreadStateException",
                    "java/lang/IncompatibleClassChangeError",
                    "java/lang/IndexOutOfBoundsException",
                    "java/lang/InstantiationError",
                    "java/lang/InstantiationException",
                    "java/lang/InternalError",
                    "java/lang/InterruptedException",
                    "java/lang/LinkageError",
                    "java/lang/NegativeArraySizeException",
                    "java/lang/NoClassDefFoundError",
                    "java/lang/NoSuchFieldError",
                    "java/lang/NoSuchFieldException",
                    "java/lang/NoSuchMethodError",
                    "java/lang/NoSuchMethodException",
                    "java/lang/NullPointerException",
                    "java/lang/NumberFormatException",
                    "java/lang/OutOfMemoryError",
                    "java/lang/ReflectiveOperationException",
                    "java/lang/RuntimeException",
                    "java/lang/SecurityException",
                    "java/lang/StackOverflowError",
                    "java/lang/StackTraceElement",
                    "java/lang/StringIndexOutOfBoundsException",
                    "java/lang/ThreadDeath",
                    "java/lang/Throwable",
                    "java/lang/TypeNotPresentException",
                    "java/lang/UnknownError",
                    "java/lang/UnsatisfiedLinkError",
                    "java/lang/UnsupportedClassVersionError",
                    "java/lang/UnsupportedOperationException",
                    "java/lang/VerifyError",
                    "java/lang/VirtualMachineError",
                    "java/lang/annotation/AnnotationFormatError",
                    "java/lang/annotation/IncompleteAnnotationException",
                    "java/lang/instrument/IllegalClassFormatException",
                    "java/lang/instrument/UnmodifiableClassException",
                    "java/lang/invoke/WrongMethodTypeException",
                    "java/lang/reflect/GenericSignatureFormatError",
                    "java/lang/reflect/InvocationTargetException",
                    "java/lang/reflect/MalformedParameterizedTypeException",
                    "java/lang/reflect/UndeclaredThrowableException",
                    "java/net/BindException",
                    "java/net/ConnectException",
                    "java/net/HttpRetryException",
                    "java/net/MalformedURLException",
                    "java/net/NoRouteToHostException",
                    "java/net/PortUnreachableException",
                    "java/net/ProtocolException",
                    "java/net/SocketException",
                    "java/net/SocketTimeoutException",
                    "java/net/URISyntaxException",
                    "java/net/UnknownHostException",
                    "java/net/UnknownServiceException",
                    "java/nio/BufferOverflowException",
                    "java/nio/BufferUnderflowException",
                    "java/nio/InvalidMarkException",
                    "java/nio/ReadOnlyBufferException",
                    "java/nio/channels/AcceptPendingException",
                    "java/nio/channels/AlreadyBoundException",
                    "java/nio/channels/AlreadyConnectedException",
                    "java/nio/channels/AsynchronousCloseException",
                    "java/nio/channels/CancelledKeyException",
                    "java/nio/channels/ClosedByInterruptException",
                    "java/nio/channels/ClosedChannelException",
                    "java/nio/channels/ClosedSelectorException",
                    "java/nio/channels/ConnectionPendingException",
                    "java/nio/channels/FileLockInterruptionException",
                    "java/nio/channels/IllegalBlockingModeException",
                    "java/nio/channels/IllegalChannelGroupException",
                    "java/nio/channels/IllegalSelectorException",
                    "java/nio/channels/InterruptedByTimeoutException",
                    "java/nio/channels/NoConnectionPendingException",
                    "java/nio/channels/NonReadableChannelException",
                    "java/nio/channels/NonWritableChannelException",
                    "java/nio/channels/NotYetBoundException",
                    "java/nio/channels/NotYetConnectedException",
                    "java/nio/channels/OverlappingFileLockException",
                    "java/nio/channels/ReadPendingException",
                    "java/nio/channels/ShutdownChannelGroupException",
                    "java/nio/channels/UnresolvedAddressException",
                    "java/nio/channels/UnsupportedAddressTypeException",
                    "java/nio/channels/WritePendingException",
                    "java/nio/charset/CharacterCodingException",
                    "java/nio/charset/CoderMalfunctionError",
                    "java/nio/charset/IllegalCharsetNameException",
                    "java/nio/charset/MalformedInputException",
                    "java/nio/charset/UnmappableCharacterException",
                    "java/nio/charset/UnsupportedCharsetException",
                    "java/nio/file/AccessDeniedException",
                    "java/nio/file/AtomicMoveNotSupportedException",
                    "java/nio/file/ClosedDirectoryStreamException",
                    "java/nio/file/ClosedFileSystemException",
                    "java/nio/file/ClosedWatchServiceException",
                    "java/nio/file/DirectoryIteratorException",
                    "java/nio/file/DirectoryNotEmptyException",
                    "java/nio/file/FileAlreadyExistsException",
                    "java/nio/file/FileSystemAlreadyExistsException",
                    "java/nio/file/FileSystemException",
                    "java/nio/file/FileSystemLoopException",
                    "java/nio/file/FileSystemNotFoundException",
                    "java/nio/file/InvalidPathException",
                    "java/nio/file/NoSuchFileException",
                    "java/nio/file/NotDirectoryException",
                    "java/nio/file/NotLinkException",
                    "java/nio/file/ProviderMismatchException",
                    "java/nio/file/ProviderNotFoundException",
                    "java/nio/file/ReadOnlyFileSystemException",
                    "java/nio/file/attribute/UserPrincipalNotFoundException",
                    "java/rmi/AccessException",
                    "java/rmi/AlreadyBoundException",
                    "java/rmi/ConnectException",
                    "java/rmi/ConnectIOException",
                    "java/rmi/MarshalException",
                    "java/rmi/NoSuchObjectException",
                    "java/rmi/NotBoundException",
                    "java/rmi/RMISecurityException",
                    "java/rmi/RemoteException",
                    "java/rmi/ServerError",
                    "java/rmi/ServerException",
                    "java/rmi/ServerRuntimeException",
                    "java/rmi/StubNotFoundException",
                    "java/rmi/UnexpectedException",
                    "java/rmi/UnknownHostException",
                    "java/rmi/UnmarshalException",
                    "java/rmi/server/ExportException",
                    "java/rmi/server/ServerCloneException",
                    "java/rmi/server/ServerNotActiveException",
                    "java/rmi/server/SkeletonMismatchException",
                    "java/rmi/server/SkeletonNotFoundException",
                    "java/rmi/server/SocketSecurityException",
                    "java/security/DigestException",
                    "java/security/GeneralSecurityException",
                    "java/security/InvalidAlgorithmParameterException",
                    "java/security/InvalidKeyException",
                    "java/security/InvalidParameterException",
                    "java/security/KeyException",
                    "java/security/KeyManagementException",
                    "java/security/KeyStoreException",
                    "java/security/NoSuchAlgorithmException",
                    "java/security/NoSuchProviderException",
                    "java/security/PrivilegedAction",
                    "java/security/PrivilegedExceptionAction",
                    "java/security/ProviderException",
                    "java/security/SignatureException",
                    "java/security/UnrecoverableEntryException",
                    "java/security/UnrecoverableKeyException",
                    "java/security/cert/CRLException",
                    "java/security/cert/CertPathBuilderException",
                    "java/security/cert/CertStoreException",
                    "java/security/cert/CertificateEncodingException",
                    "java/security/cert/CertificateException",
                    "java/security/cert/CertificateExpiredException",
                    "java/security/cert/CertificateNotYetValidException",
                    "java/security/cert/CertificateParsingException",
                    "java/security/spec/InvalidKeySpecException",
                    "java/security/spec/InvalidParameterSpecException",
                    "java/text/ParseException",
                    "java/util/ConcurrentModificationException",
                    "java/util/EmptyStackException",
                    "java/util/FormatterClosedException",
                    "java/util/InputMismatchException",
                    "java/util/InvalidPropertiesFormatException",
                    "java/util/NoSuchElementException",
                    "java/util/ServiceConfigurationError",
                    "java/util/TooManyListenersException",
                    "java/util/concurrent/BrokenBarrierException",
                    "java/util/concurrent/CancellationException",
                    "java/util/concurrent/ExecutionException",
                    "java/util/concurrent/RejectedExecutionException",
                    "java/util/concurrent/TimeoutException",
                    "java/util/jar/JarException",
                    "java/util/prefs/BackingStoreException",
                    "java/util/prefs/InvalidPreferencesFormatException",
                    "java/util/regex/PatternSyntaxException",
                    "java/util/zip/DataFormatException",
                    "java/util/zip/ZipError",
                    "java/util/zip/ZipException",
            };
            // Every extension step uses the same grow pattern. It allocates a longer array, copies
            // the old entries first and the new ones after, and rebinds defaultList. For example,
            // a base of N entries becomes N + 9 here, because getJava8Names supplies nine names.
            if (JREInfo.getHostInfo().isJava8Plus()) {
                // getJava8Names is synchronized on the same class monitor that this thread already
                // holds. Java monitors are reentrant, so the call does not block.
                String[] java8names = getJava8Names();
                String[] extendedList = new String[defaultList.length + java8names.length];
                System.arraycopy(defaultList, 0, extendedList, 0, defaultList.length);
                // The Java 8 names start at offset defaultList.length, right after the base
                // entries. Their positions only last until the final sort.
                System.arraycopy(java8names, 0, extendedList, defaultList.length, java8names.length);
                defaultList = extendedList;
            }
            // Appends the three acl exception names when isJava13Minus reports true. Both flags
            // can be true on the same host, in which case both sets are appended.
            if (JREInfo.getHostInfo().isJava13Minus()) {
                // This local shadows the static field of the same name; the field is filled inside
                // the call. In the shown code, getJava13MinusNames is reached only from here, so
                // it runs under the class lock.
                String[] java13MinusNames = getJava13MinusNames();
                String[] extendedList = new String[defaultList.length + java13MinusNames.length];
                System.arraycopy(defaultList, 0, extendedList, 0, defaultList.length);
                System.arraycopy(java13MinusNames, 0, extendedList, defaultList.length, java13MinusNames.length);
                defaultList = extendedList;
            }
            // RMI activation was removed in Java 17, so its exceptions are shared only by earlier
            // hosts.
            if (JREInfo.getHostInfo().isJava16Minus()) {
                // This inline list is dottified and sorted on each build but not cached
                // separately; the build itself runs only once.
                String[] java16MinusNames = sortAndValidateAndDottify(new String[] {
                        "java/rmi/activation/ActivationException",
                        "java/rmi/activation/ActivateFailedException",
                        "java/rmi/activation/UnknownGroupException",
                        "java/rmi/activation/UnknownObjectException"
                });
                // The array grows by four for the four activation names.
                String[] extendedList = new String[defaultList.length + java16MinusNames.length];
                System.arraycopy(defaultList, 0, extendedList, 0, defaultList.length);
                System.arraycopy(java16MinusNames, 0, extendedList, defaultList.length, java16MinusNames.length);
                defaultList = extendedList;
            }
            // Unlike the version flags, this step inspects the running JDK itself. If
            // StringBuilder's direct superclass is named java.lang.AbstractStringBuilder, that
            // name is added to the list.
            Class<?> superClass = StringBuilder.class.getSuperclass();
            String abstractBuilder = superClass.getName();
            if (abstractBuilder.equals("java.lang.AbstractStringBuilder")) {
                String[] extendedList = new String[defaultList.length + 1];
                // Inserting at index 0 shifts every old entry up by one. That position does not
                // matter, because the final sort reorders the whole list.
                extendedList[0] = "java/lang/AbstractStringBuilder";
                System.arraycopy(defaultList, 0, extendedList, 1, defaultList.length);
                defaultList = extendedList;
            }
            // add the java.lang.constant types when the host's Integer implements Constable
            for (Type type : Integer.class.getInterfaces()) {
                // getInterfaces returns Class objects, and Class.toString gives "interface "
                // followed by the binary name for an interface. Dropping the first 10 characters
                // turns "interface java.lang.Comparable" into "java.lang.Comparable".
                String actual = type.toString().substring("interface ".length());
                if (actual.equals("java.lang.constant.Constable")) {
                    // Makes room for two names at the front and shifts the old entries up by two.
                    String[] extendedList = new String[defaultList.length + 2];
                    extendedList[0] = "java/lang/constant/Constable";
                    extendedList[1] = "java/lang/constant/ConstantDesc";
                    System.arraycopy(defaultList, 0, extendedList, 2, defaultList.length);
                    defaultList = extendedList;
                    // Stops after the first match so the two constant names are added only once.
                    break;
                }
            }
            // add the TypeDescriptor types when the host's Class implements TypeDescriptor$OfField
            for (Type type : Class.class.getInterfaces()) {
                // Same probe on Class's interfaces. Nested types keep the $ separator in their
                // binary name, which is why the match uses "TypeDescriptor$OfField".
                String actual = type.toString().substring("interface ".length());
                if (actual.equals("java.lang.invoke.TypeDescriptor$OfField")) {
                    // Adds three names at the front: the outer TypeDescriptor and both nested
                    // interfaces, with the old entries shifted up by three.
                    String[] extendedList = new String[defaultList.length + 3];
                    extendedList[0] = "java/lang/invoke/TypeDescriptor";
                    extendedList[1] = "java/lang/invoke/TypeDescriptor$OfField";
                    extendedList[2] = "java/lang/invoke/TypeDescriptor$OfMethod";
                    System.arraycopy(defaultList, 0, extendedList, 3, defaultList.length);
                    defaultList = extendedList;
                    break;
                }
            }
            // The field is assigned only after the whole merged list passes validation. If
            // InternalError is thrown, lunicoreList stays null and the next call rebuilds from
            // scratch.
            lunicoreList = sortAndValidateAndDottify(defaultList);
        }
        // Returns the shared cached array; every caller gets the same instance.
        return lunicoreList;
    }

    /**
     * Linear scan over the nine cached names. The name must be non-null and dotted:
     * "java.lang.FunctionalInterface" returns true, but "java/lang/FunctionalInterface" returns
     * false because the cached entries were dottified.
     */
    public static boolean isJava8Name(String name) {
        // The first call may trigger the lazy build in getJava8Names, which takes the class lock.
        for (String java8Name : getJava8Names()) {
            if (name.equals(java8Name)) return true;
        }
        return false;
    }

    /**
     * Lazily builds and caches the Java 8 extras under the class lock, then returns the same array
     * on every call.
     */
    private static synchronized String[] getJava8Names() {
        if (java8Names == null) {
            // These entries are already dotted, so the slash-to-dot pass leaves them unchanged and
            // only the sort and check have an effect. The Contended name is chosen by
            // isJava8Minus, the same flag that picks the reflection accessor package.
            String[] listFor8 = new String[]{
                    "java.lang.FunctionalInterface",
                    "java.lang.invoke.LambdaMetafactory",
                    "java.lang.invoke.SerializedLambda",
                    "java.lang.invoke.LambdaConversionException",
                    "java.lang.annotation.Native",
                    "java.lang.annotation.Repeatable",
                    "java.lang.reflect.AnnotatedType",
                    "java.lang.reflect.MalformedParametersException",
                    JREInfo.getHostInfo().isJava8Minus() ? "sun.misc.Contended" : "jdk.internal.vm.annotation.Contended"
            };
            // The core list copies this cached array with System.arraycopy. The later sort of the
            // core list therefore reorders that copy, not this array.
            java8Names = sortAndValidateAndDottify(listFor8);
        }
        return java8Names;
    }

    /**
     * Lazy cache like getJava8Names, but without its own lock. It relies on being called only from
     * the synchronized core-list build.
     */
    private static String[] getJava13MinusNames() {
        if (java13MinusNames == null) {
            // Slash-separated like the base list; they are dottified before caching.
            String[] listFor13Minus = new String[]{
                    "java/security/acl/AclNotFoundException",
                    "java/security/acl/LastOwnerException",
                    "java/security/acl/NotOwnerException"
            };
            java13MinusNames = sortAndValidateAndDottify(listFor13Minus);
        }
        return java13MinusNames;
    }

    /**
     * Rewrites the passed array in place, replacing slashes with dots and sorting it, then returns
     * that same array. For example, {"java/lang/String", "java/io/Closeable"} becomes
     * {"java.io.Closeable", "java.lang.String"}.
     */
    private static String[] sortAndValidateAndDottify(String[] defaultList) {
        for (int i=0; i<defaultList.length; i++) {
            // String.replace swaps every slash, so nested package paths convert fully. A null
            // element would throw NullPointerException here, before the later check sees it.
            defaultList[i] = defaultList[i].replace("/", ".");
        }
        // Sorting puts equal strings next to each other. That is why the single comparison with
        // the previous entry in the next loop catches every duplicate.
        Arrays.sort(defaultList);
        // reject empty and duplicate entries
        String prev = "";
        for (String next: defaultList) {
            // An empty entry fails the length check, and a repeated name fails the equality check
            // against its sorted neighbour.
            if ((next == null) || next.length()<=0 || next.equals(prev)) {
                // Reports the two offending values through VMLog before throwing. The throw that
                // follows stops the method from returning a bad list even if __assert returns
                // normally.
                VMLog.__assert(false, "illegal lunicore entry, next=" + next + ", prev=" + prev);
                // InternalError is unchecked, so it reaches the callers of __get_LUNI_core_list,
                // getJava8Names or getJava13MinusNames without being declared. The matching cache
                // field is then left unset.
                throw new InternalError("Lunicore list error");
            }
            // Moves the comparison window forward one entry.
            prev=next;
        }
        // Returns the same array that was passed in, now sorted and dotted. Callers store that
        // array directly in the cache fields.
        return defaultList;
    }
}
