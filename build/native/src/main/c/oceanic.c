/*
 * liboceanic: the container's native agent library (-agentlib:oceanic or -agentpath:.../liboceanic.so).
 *
 * As a JVMTI agent it sets the native method prefix of the renamed guest native methods
 * (NativeMethodBinder.getPrefix). It serves the host's natives JNIEnvHooks.attach and
 * setHostCallerOptimisation, NativeMethodBinder.getPrefix and attemptBind. attach replaces the JNI
 * function table: the hooked functions ask JNIEnvHooks.getGuestCaller for the class loader of the
 * calling Java frame's class and, for a guest caller, call JNIEnvHooks' Java callback of that
 * function; for any other caller the original function runs.
 */
#include <dlfcn.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <jni.h>
#include <jvmti.h>

#define NATIVE_METHOD_PREFIX "$oceanic$"

static jvmtiEnv *jvmti;
/* The JNI function table as it was before attach. */
static struct JNINativeInterface_ *original;
static struct JNINativeInterface_ hooked;

static jclass hooks;            /* valvirel.host.zones.JNIEnvHooks */
static jclass guestLoaderType;  /* ClassLoaderBackend */
static jclass stringClass;
static jboolean jniMode;
static volatile jboolean hostCallerOptimisation;
static __thread int inClassFileLoadHook;

static jmethodID getGuestCaller, getGuestSystemClassLoader, findClass, defineClass, getSuperclass,
    getFieldID, getStaticFieldID, getMethodID, getStaticMethodID, fromReflectedField, fromReflectedMethod,
    toReflectedField, toReflectedMethod, newDirectByteBuffer, getDirectBufferAddress,
    getDirectBufferCapacity, encodeSignatures, getInvokeHook, getArgumentTypes, classFileLoadHook;

/*
 * Whether the JNI call is made for a guest: 0 for a host caller (the original function runs), else
 * 1 with the guest class loader of the caller in *caller (a local reference), or NULL when the Java
 * side threw (the exception stays pending and the hooked function fails).
 */
static int guest(JNIEnv *env, jobject *caller)
{
    jvmtiFrameInfo frame;
    jint count = 0;
    jclass callerClass = NULL;
    jobject loader = NULL;

    *caller = NULL;
    if(original->ExceptionCheck(env))
        return 0;
    if((*jvmti)->GetStackTrace(jvmti, NULL, 0, 1, &frame, &count) == JVMTI_ERROR_NONE && count > 0)
        (*jvmti)->GetMethodDeclaringClass(jvmti, frame.method, &callerClass);

    if(callerClass == NULL && jniMode)
        *caller = original->CallStaticObjectMethod(env, hooks, getGuestSystemClassLoader);
    else
    {
        if(callerClass != NULL && hostCallerOptimisation)
        {
            /* no guest library load in progress: only classes of a guest loader are guest callers */
            jboolean isGuest = JNI_FALSE;
            if((*jvmti)->GetClassLoader(jvmti, callerClass, &loader) == JVMTI_ERROR_NONE && loader != NULL)
            {
                isGuest = original->IsInstanceOf(env, loader, guestLoaderType);
                original->DeleteLocalRef(env, loader);
            }
            if(!isGuest)
            {
                original->DeleteLocalRef(env, callerClass);
                return 0;
            }
        }
        *caller = original->CallStaticObjectMethod(env, hooks, getGuestCaller, callerClass);
        if(callerClass != NULL)
            original->DeleteLocalRef(env, callerClass);
    }
    return *caller != NULL || original->ExceptionCheck(env);
}

static jstring string(JNIEnv *env, const char *utf)
{
    return utf != NULL ? original->NewStringUTF(env, utf) : NULL;
}

static jclass JNICALL FindClass(JNIEnv *env, const char *name)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->FindClass(env, name);
    if(caller == NULL)
        return NULL;
    return original->CallStaticObjectMethod(env, hooks, findClass, caller, string(env, name));
}

static jclass JNICALL DefineClass(JNIEnv *env, const char *name, jobject loader, const jbyte *buf, jsize len)
{
    jbyteArray bytes;
    jobject caller;
    if(!guest(env, &caller))
        return original->DefineClass(env, name, loader, buf, len);
    if(caller == NULL)
        return NULL;
    bytes = original->NewByteArray(env, len);
    if(bytes == NULL)
        return NULL;
    original->SetByteArrayRegion(env, bytes, 0, len, buf);
    return original->CallStaticObjectMethod(env, hooks, defineClass, caller, string(env, name), loader, bytes, len);
}

static jclass JNICALL GetSuperclass(JNIEnv *env, jclass clazz)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetSuperclass(env, clazz);
    if(caller == NULL)
        return NULL;
    return original->CallStaticObjectMethod(env, hooks, getSuperclass, caller, clazz);
}

/* Get[Static]FieldID: the callback gives the host Field, whose ID is returned. */
static jfieldID fieldID(JNIEnv *env, jobject caller, jmethodID callback, jclass clazz, const char *name, const char *sig)
{
    jobject field = original->CallStaticObjectMethod(env, hooks, callback, caller, clazz, string(env, name), string(env, sig));
    return field != NULL ? original->FromReflectedField(env, field) : NULL;
}

static jfieldID JNICALL GetFieldID(JNIEnv *env, jclass clazz, const char *name, const char *sig)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetFieldID(env, clazz, name, sig);
    if(caller == NULL)
        return NULL;
    return fieldID(env, caller, getFieldID, clazz, name, sig);
}

static jfieldID JNICALL GetStaticFieldID(JNIEnv *env, jclass clazz, const char *name, const char *sig)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetStaticFieldID(env, clazz, name, sig);
    if(caller == NULL)
        return NULL;
    return fieldID(env, caller, getStaticFieldID, clazz, name, sig);
}

/* Get[Static]MethodID: the callback gives the host Method or Constructor, whose ID is returned. */
static jmethodID methodID(JNIEnv *env, jobject caller, jmethodID callback, jclass clazz, const char *name, const char *sig)
{
    jobject method = original->CallStaticObjectMethod(env, hooks, callback, caller, clazz, string(env, name), string(env, sig));
    return method != NULL ? original->FromReflectedMethod(env, method) : NULL;
}

static jmethodID JNICALL GetMethodID(JNIEnv *env, jclass clazz, const char *name, const char *sig)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetMethodID(env, clazz, name, sig);
    if(caller == NULL)
        return NULL;
    return methodID(env, caller, getMethodID, clazz, name, sig);
}

static jmethodID JNICALL GetStaticMethodID(JNIEnv *env, jclass clazz, const char *name, const char *sig)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetStaticMethodID(env, clazz, name, sig);
    if(caller == NULL)
        return NULL;
    return methodID(env, caller, getStaticMethodID, clazz, name, sig);
}

static jfieldID JNICALL FromReflectedField(JNIEnv *env, jobject field)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->FromReflectedField(env, field);
    if(caller == NULL)
        return NULL;
    field = original->CallStaticObjectMethod(env, hooks, fromReflectedField, caller, field);
    return field != NULL ? original->FromReflectedField(env, field) : NULL;
}

static jmethodID JNICALL FromReflectedMethod(JNIEnv *env, jobject method)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->FromReflectedMethod(env, method);
    if(caller == NULL)
        return NULL;
    method = original->CallStaticObjectMethod(env, hooks, fromReflectedMethod, caller, method);
    return method != NULL ? original->FromReflectedMethod(env, method) : NULL;
}

static jobject JNICALL ToReflectedField(JNIEnv *env, jclass clazz, jfieldID id, jboolean isStatic)
{
    jobject field, caller;
    if(!guest(env, &caller))
        return original->ToReflectedField(env, clazz, id, isStatic);
    if(caller == NULL)
        return NULL;
    field = original->ToReflectedField(env, clazz, id, isStatic);
    if(field == NULL)
        return NULL;
    return original->CallStaticObjectMethod(env, hooks, toReflectedField, caller, clazz, field, isStatic);
}

static jobject JNICALL ToReflectedMethod(JNIEnv *env, jclass clazz, jmethodID id, jboolean isStatic)
{
    jobject method, caller;
    if(!guest(env, &caller))
        return original->ToReflectedMethod(env, clazz, id, isStatic);
    if(caller == NULL)
        return NULL;
    method = original->ToReflectedMethod(env, clazz, id, isStatic);
    if(method == NULL)
        return NULL;
    return original->CallStaticObjectMethod(env, hooks, toReflectedMethod, caller, clazz, method, isStatic);
}

static jobject JNICALL NewDirectByteBuffer(JNIEnv *env, void *address, jlong capacity)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->NewDirectByteBuffer(env, address, capacity);
    if(caller == NULL)
        return NULL;
    return original->CallStaticObjectMethod(env, hooks, newDirectByteBuffer, caller, (jlong)(intptr_t)address, (jint)capacity);
}

static void *JNICALL GetDirectBufferAddress(JNIEnv *env, jobject buffer)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetDirectBufferAddress(env, buffer);
    if(caller == NULL)
        return NULL;
    return (void *)(intptr_t)original->CallStaticLongMethod(env, hooks, getDirectBufferAddress, caller, buffer);
}

static jlong JNICALL GetDirectBufferCapacity(JNIEnv *env, jobject buffer)
{
    jobject caller;
    if(!guest(env, &caller))
        return original->GetDirectBufferCapacity(env, buffer);
    if(caller == NULL)
        return -1;
    return original->CallStaticLongMethod(env, hooks, getDirectBufferCapacity, caller, buffer);
}

/* The guest's signatures are encoded by EncodeSignatures before the methods are registered. */
static jint JNICALL RegisterNatives(JNIEnv *env, jclass clazz, const JNINativeMethod *methods, jint count)
{
    JNINativeMethod *encoded;
    jobjectArray signatures;
    jstring *strings;
    jint i, result = JNI_ERR;
    jobject caller;
    if(!guest(env, &caller))
        return original->RegisterNatives(env, clazz, methods, count);
    if(caller == NULL)
        return JNI_ERR;

    signatures = original->NewObjectArray(env, count, stringClass, NULL);
    for(i = 0; signatures != NULL && i < count; i++)
        original->SetObjectArrayElement(env, signatures, i, string(env, methods[i].signature));
    if(signatures == NULL || original->ExceptionCheck(env))
        return JNI_ERR;
    original->CallStaticVoidMethod(env, hooks, encodeSignatures, caller, signatures);
    if(original->ExceptionCheck(env))
        return JNI_ERR;

    encoded = calloc(count, sizeof(JNINativeMethod));
    strings = calloc(count, sizeof(jstring));
    for(i = 0; i < count; i++)
    {
        strings[i] = original->GetObjectArrayElement(env, signatures, i);
        encoded[i] = methods[i];
        encoded[i].signature = (char *)original->GetStringUTFChars(env, strings[i], NULL);
    }
    result = original->RegisterNatives(env, clazz, encoded, count);
    for(i = 0; i < count; i++)
        original->ReleaseStringUTFChars(env, strings[i], encoded[i].signature);
    free(strings);
    free(encoded);
    return result;
}

/*
 * The Call*Method families. For a guest caller the arguments are read by the types that
 * GetArgumentTypes gives; GetInvokeHook names the static hook method that stands for the target
 * (with the receiver first for an instance method), else the target itself is called.
 */
enum kind { VIRTUAL, NONVIRTUAL, STATIC };
#define SLOT(function) (offsetof(struct JNINativeInterface_, function) / sizeof(void *))
static const size_t FIRST_CALL[] = { SLOT(CallObjectMethod), SLOT(CallNonvirtualObjectMethod), SLOT(CallStaticObjectMethod) };
static const char RETURN_TYPES[] = "LZBCSIJFDV";

/* The original Call<type>MethodA of the kind for return type index type. */
static jvalue callA(JNIEnv *env, enum kind kind, int type, jobject obj, jclass clazz, jmethodID id, const jvalue *args)
{
    void *function = ((void **)original)[FIRST_CALL[kind] + type * 3 + 2];
    jvalue result;
    result.j = 0;
    if(kind == STATIC)
        obj = clazz;
#define CALL_A(member, type)                                                                                    \
    if(kind == NONVIRTUAL)                                                                                      \
        result.member = ((type (JNICALL *)(JNIEnv *, jobject, jclass, jmethodID, const jvalue *))function)(env, obj, clazz, id, args); \
    else                                                                                                        \
        result.member = ((type (JNICALL *)(JNIEnv *, jobject, jmethodID, const jvalue *))function)(env, obj, id, args); \
    break;
    switch(RETURN_TYPES[type])
    {
        case 'L': CALL_A(l, jobject)
        case 'Z': CALL_A(z, jboolean)
        case 'B': CALL_A(b, jbyte)
        case 'C': CALL_A(c, jchar)
        case 'S': CALL_A(s, jshort)
        case 'I': CALL_A(i, jint)
        case 'J': CALL_A(j, jlong)
        case 'F': CALL_A(f, jfloat)
        case 'D': CALL_A(d, jdouble)
        default:
            if(kind == NONVIRTUAL)
                ((void (JNICALL *)(JNIEnv *, jobject, jclass, jmethodID, const jvalue *))function)(env, obj, clazz, id, args);
            else
                ((void (JNICALL *)(JNIEnv *, jobject, jmethodID, const jvalue *))function)(env, obj, id, args);
    }
    return result;
}

/* The original Call<type>MethodV of the kind for return type index type. */
static jvalue callV(JNIEnv *env, enum kind kind, int type, jobject obj, jclass clazz, jmethodID id, va_list *args)
{
    void *function = ((void **)original)[FIRST_CALL[kind] + type * 3 + 1];
    jvalue result;
    result.j = 0;
    if(kind == STATIC)
        obj = clazz;
#define CALL_V(member, type)                                                                                    \
    if(kind == NONVIRTUAL)                                                                                      \
        result.member = ((type (JNICALL *)(JNIEnv *, jobject, jclass, jmethodID, va_list))function)(env, obj, clazz, id, *args); \
    else                                                                                                        \
        result.member = ((type (JNICALL *)(JNIEnv *, jobject, jmethodID, va_list))function)(env, obj, id, *args); \
    break;
    switch(RETURN_TYPES[type])
    {
        case 'L': CALL_V(l, jobject)
        case 'Z': CALL_V(z, jboolean)
        case 'B': CALL_V(b, jbyte)
        case 'C': CALL_V(c, jchar)
        case 'S': CALL_V(s, jshort)
        case 'I': CALL_V(i, jint)
        case 'J': CALL_V(j, jlong)
        case 'F': CALL_V(f, jfloat)
        case 'D': CALL_V(d, jdouble)
        default:
            if(kind == NONVIRTUAL)
                ((void (JNICALL *)(JNIEnv *, jobject, jclass, jmethodID, va_list))function)(env, obj, clazz, id, *args);
            else
                ((void (JNICALL *)(JNIEnv *, jobject, jmethodID, va_list))function)(env, obj, id, *args);
    }
    return result;
}

/* One call of the families; args is given for the A form, vargs for the others. */
static jvalue call(JNIEnv *env, enum kind kind, int type, jobject obj, jclass clazz, jmethodID id,
                   const jvalue *args, va_list *vargs)
{
    jvalue result, *values = NULL;
    jobject target, hook, caller;
    jbyteArray typesArray;
    jbyte *types;
    char *name = NULL, *sig = NULL;
    jclass hookClass = NULL;
    jint i, count;

    result.j = 0;
    if(!guest(env, &caller))
        return args != NULL ? callA(env, kind, type, obj, clazz, id, args) : callV(env, kind, type, obj, clazz, id, vargs);
    if(caller == NULL)
        return result;

    if((*jvmti)->GetMethodName(jvmti, id, &name, &sig, NULL) != JVMTI_ERROR_NONE)
        return result;
    count = (jint)strlen(sig);
    typesArray = original->CallStaticObjectMethod(env, hooks, getArgumentTypes, string(env, sig), count);
    (*jvmti)->Deallocate(jvmti, (unsigned char *)name);
    (*jvmti)->Deallocate(jvmti, (unsigned char *)sig);
    if(typesArray == NULL)
        return result;

    /* values[0] is the receiver, for a hook of an instance method */
    values = calloc(count + 1, sizeof(jvalue));
    values[0].l = obj;
    types = original->GetByteArrayElements(env, typesArray, NULL);
    for(i = 0; i < count && types[i] != 0; i++)
    {
        if(args != NULL)
            values[i + 1] = args[i];
        else switch(types[i])
        {
            case 'Z': values[i + 1].z = (jboolean)va_arg(*vargs, int); break;
            case 'B': values[i + 1].b = (jbyte)va_arg(*vargs, int); break;
            case 'C': values[i + 1].c = (jchar)va_arg(*vargs, int); break;
            case 'S': values[i + 1].s = (jshort)va_arg(*vargs, int); break;
            case 'I': values[i + 1].i = va_arg(*vargs, jint); break;
            case 'J': values[i + 1].j = va_arg(*vargs, jlong); break;
            case 'F': values[i + 1].f = (jfloat)va_arg(*vargs, double); break;
            case 'D': values[i + 1].d = va_arg(*vargs, jdouble); break;
            default: values[i + 1].l = va_arg(*vargs, jobject);
        }
    }
    original->ReleaseByteArrayElements(env, typesArray, types, JNI_ABORT);
    original->DeleteLocalRef(env, typesArray);

    target = original->ToReflectedMethod(env, kind == VIRTUAL ? original->GetObjectClass(env, obj) : clazz, id, kind == STATIC);
    hook = target != NULL ? original->CallStaticObjectMethod(env, hooks, getInvokeHook, caller, obj, target) : NULL;
    original->DeleteLocalRef(env, target);
    original->DeleteLocalRef(env, caller);
    if(hook != NULL)
    {
        id = original->FromReflectedMethod(env, hook);
        (*jvmti)->GetMethodDeclaringClass(jvmti, id, &hookClass);
        result = callA(env, STATIC, type, NULL, hookClass, id, kind == STATIC ? values + 1 : values);
        original->DeleteLocalRef(env, hookClass);
        original->DeleteLocalRef(env, hook);
    }
    else if(!original->ExceptionCheck(env))
        result = callA(env, kind, type, obj, clazz, id, values + 1);
    free(values);
    return result;
}

/* The nine functions of one return type: Call, CallNonvirtual and CallStatic, each in its three forms. */
#define CALLS(T, t, member, type, RETURN)                                                                           \
static t JNICALL Call##T##Method(JNIEnv *env, jobject obj, jmethodID id, ...)                                      \
{ va_list a; jvalue r; va_start(a, id); r = call(env, VIRTUAL, type, obj, NULL, id, NULL, &a); va_end(a); RETURN r.member; } \
static t JNICALL Call##T##MethodV(JNIEnv *env, jobject obj, jmethodID id, va_list args)                           \
{ va_list a; jvalue r; va_copy(a, args); r = call(env, VIRTUAL, type, obj, NULL, id, NULL, &a); va_end(a); RETURN r.member; } \
static t JNICALL Call##T##MethodA(JNIEnv *env, jobject obj, jmethodID id, const jvalue *args)                     \
{ RETURN call(env, VIRTUAL, type, obj, NULL, id, args, NULL).member; }                                             \
static t JNICALL CallNonvirtual##T##Method(JNIEnv *env, jobject obj, jclass clazz, jmethodID id, ...)             \
{ va_list a; jvalue r; va_start(a, id); r = call(env, NONVIRTUAL, type, obj, clazz, id, NULL, &a); va_end(a); RETURN r.member; } \
static t JNICALL CallNonvirtual##T##MethodV(JNIEnv *env, jobject obj, jclass clazz, jmethodID id, va_list args)  \
{ va_list a; jvalue r; va_copy(a, args); r = call(env, NONVIRTUAL, type, obj, clazz, id, NULL, &a); va_end(a); RETURN r.member; } \
static t JNICALL CallNonvirtual##T##MethodA(JNIEnv *env, jobject obj, jclass clazz, jmethodID id, const jvalue *args) \
{ RETURN call(env, NONVIRTUAL, type, obj, clazz, id, args, NULL).member; }                                         \
static t JNICALL CallStatic##T##Method(JNIEnv *env, jclass clazz, jmethodID id, ...)                               \
{ va_list a; jvalue r; va_start(a, id); r = call(env, STATIC, type, NULL, clazz, id, NULL, &a); va_end(a); RETURN r.member; } \
static t JNICALL CallStatic##T##MethodV(JNIEnv *env, jclass clazz, jmethodID id, va_list args)                    \
{ va_list a; jvalue r; va_copy(a, args); r = call(env, STATIC, type, NULL, clazz, id, NULL, &a); va_end(a); RETURN r.member; } \
static t JNICALL CallStatic##T##MethodA(JNIEnv *env, jclass clazz, jmethodID id, const jvalue *args)              \
{ RETURN call(env, STATIC, type, NULL, clazz, id, args, NULL).member; }

CALLS(Object, jobject, l, 0, return)
CALLS(Boolean, jboolean, z, 1, return)
CALLS(Byte, jbyte, b, 2, return)
CALLS(Char, jchar, c, 3, return)
CALLS(Short, jshort, s, 4, return)
CALLS(Int, jint, i, 5, return)
CALLS(Long, jlong, j, 6, return)
CALLS(Float, jfloat, f, 7, return)
CALLS(Double, jdouble, d, 8, return)
CALLS(Void, void, i, 9, (void))

#define HOOK_CALLS(T)                                                                                               \
    hooked.Call##T##Method = Call##T##Method; hooked.Call##T##MethodV = Call##T##MethodV;                           \
    hooked.Call##T##MethodA = Call##T##MethodA; hooked.CallNonvirtual##T##Method = CallNonvirtual##T##Method;       \
    hooked.CallNonvirtual##T##MethodV = CallNonvirtual##T##MethodV;                                                 \
    hooked.CallNonvirtual##T##MethodA = CallNonvirtual##T##MethodA; hooked.CallStatic##T##Method = CallStatic##T##Method; \
    hooked.CallStatic##T##MethodV = CallStatic##T##MethodV; hooked.CallStatic##T##MethodA = CallStatic##T##MethodA;

/* The Dynatrace support: JNIEnvHooks.ClassFileLoadHook may give new class bytes. */
static void JNICALL ClassFileLoadHook(jvmtiEnv *agent, JNIEnv *env, jclass redefined, jobject loader,
                                      const char *name, jobject domain, jint length, const unsigned char *data,
                                      jint *newLength, unsigned char **newData)
{
    jbyteArray bytes, result;
    if(hooks == NULL || inClassFileLoadHook)
        return;
    inClassFileLoadHook = 1;
    bytes = original->NewByteArray(env, length);
    if(bytes != NULL)
    {
        original->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)data);
        result = original->CallStaticObjectMethod(env, hooks, classFileLoadHook, loader, bytes);
        if(original->ExceptionCheck(env))
            original->ExceptionClear(env);
        else if(result != NULL)
        {
            jint size = original->GetArrayLength(env, result);
            if((*jvmti)->Allocate(jvmti, size, newData) == JVMTI_ERROR_NONE)
            {
                original->GetByteArrayRegion(env, result, 0, size, (jbyte *)*newData);
                *newLength = size;
            }
        }
    }
    inClassFileLoadHook = 0;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jvmtiCapabilities capabilities;
    if((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_1) != JNI_OK)
        return JNI_ERR;
    memset(&capabilities, 0, sizeof(capabilities));
    capabilities.can_set_native_method_prefix = 1;
    if((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE
        || (*jvmti)->SetNativeMethodPrefix(jvmti, NATIVE_METHOD_PREFIX) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    return JNI_OK;
}

static jmethodID callback(JNIEnv *env, jclass clazz, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, clazz, name, sig);
}

JNIEXPORT jboolean JNICALL Java_valvirel_host_zones_JNIEnvHooks_attach(JNIEnv *env, jclass clazz,
    jboolean selfTestEnabled, jboolean supportDynatrace, jboolean supportDynatraceAgent, jclass loaderType,
    jboolean attachCurrentJNIEnv)
{
    jvmtiEventCallbacks events;
    if(jvmti == NULL || hooks != NULL)
        return JNI_FALSE;

#define OBJECT "Ljava/lang/Object;"
#define CLASS "Ljava/lang/Class;"
#define STRING "Ljava/lang/String;"
    getGuestCaller = callback(env, clazz, "getGuestCaller", "(" CLASS ")" OBJECT);
    getGuestSystemClassLoader = callback(env, clazz, "getGuestSystemClassLoader", "()" OBJECT);
    findClass = callback(env, clazz, "FindClass", "(" OBJECT STRING ")" CLASS);
    defineClass = callback(env, clazz, "DefineClass", "(" OBJECT STRING OBJECT "[BI)" CLASS);
    getSuperclass = callback(env, clazz, "GetSuperclass", "(" OBJECT CLASS ")" CLASS);
    getFieldID = callback(env, clazz, "GetFieldID", "(" OBJECT CLASS STRING STRING ")Ljava/lang/reflect/Field;");
    getStaticFieldID = callback(env, clazz, "GetStaticFieldID", "(" OBJECT CLASS STRING STRING ")Ljava/lang/reflect/Field;");
    getMethodID = callback(env, clazz, "GetMethodID", "(" OBJECT CLASS STRING STRING ")" OBJECT);
    getStaticMethodID = callback(env, clazz, "GetStaticMethodID", "(" OBJECT CLASS STRING STRING ")Ljava/lang/reflect/Method;");
    fromReflectedField = callback(env, clazz, "FromReflectedField", "(" OBJECT OBJECT ")Ljava/lang/reflect/Field;");
    fromReflectedMethod = callback(env, clazz, "FromReflectedMethod", "(" OBJECT OBJECT ")" OBJECT);
    toReflectedField = callback(env, clazz, "ToReflectedField", "(" OBJECT CLASS "Ljava/lang/reflect/Field;Z)" OBJECT);
    toReflectedMethod = callback(env, clazz, "ToReflectedMethod", "(" OBJECT CLASS OBJECT "Z)" OBJECT);
    newDirectByteBuffer = callback(env, clazz, "NewDirectByteBuffer", "(" OBJECT "JI)" OBJECT);
    getDirectBufferAddress = callback(env, clazz, "GetDirectBufferAddress", "(" OBJECT OBJECT ")J");
    getDirectBufferCapacity = callback(env, clazz, "GetDirectBufferCapacity", "(" OBJECT OBJECT ")J");
    encodeSignatures = callback(env, clazz, "EncodeSignatures", "(" OBJECT "[" STRING ")V");
    getInvokeHook = callback(env, clazz, "GetInvokeHook", "(" OBJECT OBJECT OBJECT ")Ljava/lang/reflect/Method;");
    getArgumentTypes = callback(env, clazz, "GetArgumentTypes", "(" STRING "I)[B");
    classFileLoadHook = callback(env, clazz, "ClassFileLoadHook", "(Ljava/lang/ClassLoader;[B)[B");
    stringClass = (*env)->FindClass(env, "java/lang/String");
    if((*env)->ExceptionCheck(env))
        return JNI_FALSE;   /* the NoSuchMethodError goes to the caller */

    if((*jvmti)->GetJNIFunctionTable(jvmti, (jniNativeInterface **)&original) != JVMTI_ERROR_NONE)
        return JNI_FALSE;
    hooked = *original;
    hooked.FindClass = FindClass;
    hooked.DefineClass = DefineClass;
    hooked.GetSuperclass = GetSuperclass;
    hooked.GetFieldID = GetFieldID;
    hooked.GetStaticFieldID = GetStaticFieldID;
    hooked.GetMethodID = GetMethodID;
    hooked.GetStaticMethodID = GetStaticMethodID;
    hooked.FromReflectedField = FromReflectedField;
    hooked.FromReflectedMethod = FromReflectedMethod;
    hooked.ToReflectedField = ToReflectedField;
    hooked.ToReflectedMethod = ToReflectedMethod;
    hooked.NewDirectByteBuffer = NewDirectByteBuffer;
    hooked.GetDirectBufferAddress = GetDirectBufferAddress;
    hooked.GetDirectBufferCapacity = GetDirectBufferCapacity;
    hooked.RegisterNatives = RegisterNatives;
    HOOK_CALLS(Object) HOOK_CALLS(Boolean) HOOK_CALLS(Byte) HOOK_CALLS(Char) HOOK_CALLS(Short)
    HOOK_CALLS(Int) HOOK_CALLS(Long) HOOK_CALLS(Float) HOOK_CALLS(Double) HOOK_CALLS(Void)

    stringClass = (*env)->NewGlobalRef(env, stringClass);
    guestLoaderType = (*env)->NewGlobalRef(env, loaderType);
    jniMode = attachCurrentJNIEnv;
    hooks = (*env)->NewGlobalRef(env, clazz);
    if((*jvmti)->SetJNIFunctionTable(jvmti, &hooked) != JVMTI_ERROR_NONE)
        return JNI_FALSE;

    if(supportDynatrace || supportDynatraceAgent)
    {
        memset(&events, 0, sizeof(events));
        events.ClassFileLoadHook = ClassFileLoadHook;
        if((*jvmti)->SetEventCallbacks(jvmti, &events, sizeof(events)) != JVMTI_ERROR_NONE
            || (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_FILE_LOAD_HOOK, NULL) != JVMTI_ERROR_NONE)
            return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_valvirel_host_zones_JNIEnvHooks_setHostCallerOptimisation(JNIEnv *env, jclass clazz, jboolean enabled)
{
    hostCallerOptimisation = enabled;
}

JNIEXPORT jstring JNICALL Java_valvirel_host_zones_NativeMethodBinder_getPrefix(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, NATIVE_METHOD_PREFIX);
}

/* Binds clazz.prefixedName(encodedDesc) to the symbol overloadedSymbol of the loaded library. */
JNIEXPORT jboolean JNICALL Java_valvirel_host_zones_NativeMethodBinder_attemptBind(JNIEnv *env, jclass binder,
    jstring library, jclass clazz, jstring prefixedName, jstring encodedDesc, jstring overloadedSymbol)
{
    const char *path = (*env)->GetStringUTFChars(env, library, NULL);
    const char *symbol = (*env)->GetStringUTFChars(env, overloadedSymbol, NULL);
    void *handle = dlopen(path, RTLD_LAZY | RTLD_NOLOAD);
    JNINativeMethod method;
    jboolean bound = JNI_FALSE;

    method.fnPtr = handle != NULL ? dlsym(handle, symbol) : NULL;
    if(method.fnPtr != NULL)
    {
        method.name = (char *)(*env)->GetStringUTFChars(env, prefixedName, NULL);
        method.signature = (char *)(*env)->GetStringUTFChars(env, encodedDesc, NULL);
        bound = (original != NULL ? original : *env)->RegisterNatives(env, clazz, &method, 1) == JNI_OK;
        if(!bound)
            (*env)->ExceptionClear(env);
        (*env)->ReleaseStringUTFChars(env, prefixedName, method.name);
        (*env)->ReleaseStringUTFChars(env, encodedDesc, method.signature);
    }
    if(handle != NULL)
        dlclose(handle);
    (*env)->ReleaseStringUTFChars(env, library, path);
    (*env)->ReleaseStringUTFChars(env, overloadedSymbol, symbol);
    return bound;
}
