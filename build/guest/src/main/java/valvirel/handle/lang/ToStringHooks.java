package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.StringBackend;
import valvirel.host.lang.invoke.InvokeDynamicBackend;
import valvirel.unsafe.IntrinsicImpl;

/**
 * 
 * Hooks for {@link java.lang.Object#toString()}
 */
@Inaccessible
public final class ToStringHooks {

    /**
     * Read once when the class is initialised, so the check in toStringLevel2 costs only a field
     * read.
     */
    private final static boolean IS_SAP = BootInfo.getJRE().isSAP(); 

    /**
     * Installs a string factory on that JRE's builder classes before the first guest toString call
     * needs it. The double check under the class lock makes the setter calls run at most once with
     * concurrent callers. The flag is set even when the setter is not supported, so the lookup is
     * never retried.
     */
    private static void initializeSAP() {
        if(!sap_initialized) { 
            synchronized (ToStringHooks.class) {
                if(!sap_initialized) {
                    MethodAccess abstractStringBuilderSetStringFactory = new MethodAccess("com/sap/jvm/impl/lang/AbstractStringBuilder.setStringFactory(Lcom/sap/jvm/impl/lang/StringFactory;)V");
                    if(abstractStringBuilderSetStringFactory.isSupported()) {
                        ConstructorAccess StringFactoryImpl = new ConstructorAccess("java/lang/String$StringFactoryImpl.<init>()V");
                        abstractStringBuilderSetStringFactory.invokeStatic(StringFactoryImpl.newInstance());
                        MethodAccess stringBuilderSetStringFactory = new MethodAccess("com/sap/jvm/impl/lang/StringBuilder.setStringFactory(Lcom/sap/jvm/impl/lang/StringFactory;)V");
                        stringBuilderSetStringFactory.invokeStatic(StringFactoryImpl.newInstance());
                    }
                    sap_initialized = true;
                }
            }
        }
    }
    
    private static volatile boolean sap_initialized = false;
    
    /**
     * Implementation for {@link java.lang.Class#toString()}.
     * 
     * @param this_ the receiver, i.e. {@code this}
     * @return the string equivalent of {@code this}
     */
    @IntrinsicImpl(alias = "java/lang/Class.toString()Ljava/lang/String;")
    public static String Class_toString(Class this_) {
        // Interfaces give "interface Name", primitives only the bare name such as "int", and
        // everything else "class Name". Arrays are neither interfaces nor primitives, so they get
        // "class ".
        return (this_.isInterface() ? "interface " : (this_.isPrimitive() ? "" : "class ")) + ClassHandle.getName(this_);
    }

    /**
     * Implementation for {@link java.lang.Object#toString()}.
     * 
     * @param this_ the receiver, i.e. {@code this}
     * @return the string equivalent of {@code this}
     */
    @KeepClassMember
    public static String toString(Object this_) {
        // no null check on this_
        Class<? extends Object> thisClass;
        // Comparing the exact class is enough because String is final. A null receiver throws
        // NullPointerException from getClass().
        if ((thisClass = this_.getClass()) == String.class) {
            return (String) this_;
        }

        return toStringLevel2( this_,  thisClass);
    }

    /**
     * Guest classes that are neither arrays nor synthetic use their own toString. Other guest
     * classes get a custom rendering. Host bootstrap classes are checked against the custom host
     * table.
     */
    private static String toStringLevel2(Object this_, Class<? extends Object> thisClass) {        
        if(!ClassBackend.isHostBootstrapClassNoNull(thisClass)) {  //guest class
            if( ClassBackend.isNotArrayAndNotSythetic(thisClass) ) {
                if(IS_SAP) {
                    initializeSAP();
                }
                // The factory setup runs before the virtual call, so it is in place for this and
                // every later call.
                return this_.toString();
            } else {
                return customToStringForGuestType(this_, thisClass);
            }
        } else {
            return toStringLevel3(this_, thisClass);
        }
    }

    private static String toStringLevel3(Object this_, Class<? extends Object> thisClass) {
        final Class[] HOST_CLASSES_WITH_CUSTOM_TO_STRING = StringBackend.HOST_CLASSES_WITH_CUSTOM_TO_STRING;
        // Classes are compared by identity; a host class not in the table uses its own toString.
        for (int i = 0; i < HOST_CLASSES_WITH_CUSTOM_TO_STRING.length;) {
            if(HOST_CLASSES_WITH_CUSTOM_TO_STRING[i++] == thisClass) {
                // Every class in the host table needs a branch in customToStringForHostType;
                // otherwise the self-test failure at its end throws.
                return customToStringForHostType(this_, thisClass);
            }
        }
        return this_.toString();
    }

    private static String customToStringForHostType(Object this_, Class<? extends Object> thisClass) {
        if(thisClass == StringBuilder.class) {
            return FastStringBuilderTrampoline.toString((StringBuilder) this_);
        }
        if(thisClass == StringBuffer.class) {
            return FastStringBufferTrampoline.toString((StringBuffer) this_);
        }
        if(thisClass == Class.class) {
            return Class_toString((Class)this_);
        }
        if(InvokeDynamicBackend.isMethodHandlesLookupClass(thisClass)) {
            return MethodHandles$Lookup_toString(this_);    
        }
        if(InvokeDynamicBackend.isSerializedLambdaClass(thisClass)) {
            return SerializedLambda_toString(this_);
        }
        throw BuiltInSelfTest.NSLR.failWithThrow("Unknown host type '"+ thisClass + "'");
   }

    private static String customToStringForGuestType(Object this_, Class<? extends Object> thisClass) {
        if(thisClass.isArray()) {
            // Arrays get the "Name@hex" form of Object.toString instead of a virtual call.
            return Object_toString(this_);
        } else if(InvokeDynamicBackend.isLambdaClass(thisClass)) {
            return InvokeDynamicBackend.toStringForLambdaObject(this_);
        }
        // Synthetic classes that are not lambdas fall back to their own toString.
        return this_.toString();
    }

    /**
     * Implementation for {@link java.lang.Throwable#toString()}.
     * 
     * @param this_ the receiver, i.e. {@code this}
     * @return the string equivalent of {@code this}
     */
    @KeepClassMember
    public static String Throwable_toString(Throwable this_) {
        String s = ClassHandle.getName(this_.getClass());
        String message = this_.getLocalizedMessage();
        // A message "bad input" gives "Foo: bad input"; a null message gives just "Foo".
        return (message != null) ? (s + ": " + message) : s;
    }

    /**
     * Implementation for {@link java.lang.Object#toString()}.
     * 
     * @param this_ the receiver, i.e. {@code this}
     * @return the string equivalent of {@code this}
     */
    @KeepClassMember 
    public static String Object_toString(Object this_) {
        // A class named Foo with hashCode 255 gives "Foo@ff". The hex has no leading zeros, and a
        // hashCode of -1 gives "ffffffff".
        return ClassHandle.getName(this_.getClass()) + '@' + Integer.toHexString(this_.hashCode());
    }

    /**
     * Utility method for toString invocation on any {@code receiver}.
     * @param receiver the object to convert to string.
     * @return {@code receiver} equivalent string as if obtained by {@link Object#toString()}
     */
    public static String invokeToString(Object receiver) {
        return receiver.toString();
    }

    /**
     * Utility method for toString invocation on {@code StringBuilder} receiver.
     * @param receiver the builder which will be converted to string.
     * @return {@code receiver} equivalent string as if obtained by {@link StringBuilder#toString()}
     */
    public static String invokeToStringForBuilder(StringBuilder receiver) {
        return receiver.toString();
    }
    
    /**
     * Utility method for toString invocation on {@code StringBuffer} receiver.
     * @param receiver the buffer which will be converted to string.
     * @return {@code receiver} equivalent string as if obtained by {@link StringBuffer#toString()}
     */
    public static String invokeToStringForBuffer(StringBuffer receiver) {
        return receiver.toString();
    }
    
    /**
     * Hooked only on JREs matching ANY_7 or ANY_8. customToStringForHostType also calls it
     * directly for lookup objects.
     */
    @InvokeHookFor(
        method="java/lang/invoke/MethodHandles$Lookup.toString()Ljava/lang/String;",
        jre = {JREInfo.ANY_7, JREInfo.ANY_8}
    )
    public static String MethodHandles$Lookup_toString(Object lookup) {
        return InvokeDynamicBackend.toStringForMethodHandlesLookup(lookup);
    }
    
    /**
     * Hooked only on JREs matching ANY_8.
     */
    @InvokeHookFor(
        method="java/lang/invoke/SerializedLambda.toString()Ljava/lang/String;",
        jre = JREInfo.ANY_8
    )
    public static String SerializedLambda_toString(Object lambda) {
        return InvokeDynamicBackend.toStringForSerializedLambda(lambda);
    }
}
