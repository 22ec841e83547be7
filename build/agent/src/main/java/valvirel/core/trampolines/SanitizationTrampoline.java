/*
 * Routes intercepted calls from Spring's servlet dispatch, Jackson's map reading, Spring's
 * request-parameter and path-variable resolution, and the JAXB unmarshal0 overloads to one shared
 * subclass instance. Each static hook names its target by a JVM method descriptor, drops the tag
 * argument and forwards the receiver and arguments to the matching abstract method. Exit hooks
 * also pass on the intercepted method's return value as ret. Whatever the implementation returns
 * becomes the hook's own return value. A subclass must be constructed before any hook fires, since
 * every hook dereferences impl without a null check.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;

public abstract class SanitizationTrampoline extends BootstrapTrampoline {

    /**
     * Shared target of every hook; only the first subclass instance constructed is stored here.
     */
    private static SanitizationTrampoline impl = null;

    protected SanitizationTrampoline() {
        // Later constructions leave the stored instance in place, so the first subclass created
        // decides the behaviour of every hook.
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Called from an enter hook, so it receives only the request and response and no return value.
     */
    protected abstract Object frameworkServlet_service_impl(Object ref, Object request, Object response);

    /**
     * Like the other exit-hook methods below, this gets the intercepted method's result as ret
     * alongside its original arguments.
     */
    protected abstract Object objectMapper_readMapAndClose_impl(Object ref, Object parser, Object valueType, Object ret) throws Exception;

    /**
     * Receives the resolved parameter name, method parameter and web request together with the
     * value the resolver produced.
     */
    protected abstract Object requestParamMethodArgumentResolver_resolveName(Object ref, String name, Object parameter, Object webRequest, Object ret) throws Exception;

    protected abstract Object pathVariableMethodArgumentResolver_resolveName(Object ref, String name, Object parameter, Object webRequest, Object ret) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object ref, Object xmlReader, Object source, Object expectedType, Object ret) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_source_impl(Object ref, Object source, Object expectedType, Object ret) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_node_impl(Object ref, Object node, Object expectedType, Object ret) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object ref, Object xmlStreamReader, Object expectedType, Object ret) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object ref, Object xmlEventReader, Object expectedType, Object ret) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_inputStream_impl(Object ref, Object inputStream, Object expectedType, Object ret) throws Exception;

    /**
     * Enter hook on the javax.servlet form of FrameworkServlet.service; it forwards the response
     * object unchanged.
     */
    @EnterHookFor(method = "org/springframework/web/servlet/FrameworkServlet.service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", override = true)
    public static Object frameworkServlet_service(Object tag, Object ref, Object servletHttpRequest, Object response) {
        return impl.frameworkServlet_service_impl(ref, servletHttpRequest, response);
    }

    /**
     * Exit hook on Jackson's internal _readMapAndClose; it forwards the parser, target type and
     * deserialized result.
     */
    @ExitHookFor(method = "com/fasterxml/jackson/databind/ObjectMapper._readMapAndClose(Lcom/fasterxml/jackson/core/JsonParser;Lcom/fasterxml/jackson/databind/JavaType;)Ljava/lang/Object;", override = true)
    public static Object objectMapper_readMapAndClose(Object tag, Object ref, Object jsonParser, Object javaType, Object ret) throws Exception {
        return impl.objectMapper_readMapAndClose_impl(ref, jsonParser, javaType, ret);
    }

    /**
     * The two resolveName hooks share one signature and differ only in the resolver class named in
     * their descriptors.
     */
    @ExitHookFor(method = "org/springframework/web/method/annotation/RequestParamMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;", override = true)
    public static Object requestParamMethodArgumentResolver_resolveName(Object tag, Object ref, String name, Object parameter, Object webRequest, Object ret) throws Exception {
        return impl.requestParamMethodArgumentResolver_resolveName(ref, name, parameter, webRequest, ret);
    }

    @ExitHookFor(method = "org/springframework/web/servlet/mvc/method/annotation/PathVariableMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;", override = true)
    public static Object pathVariableMethodArgumentResolver_resolveName(Object tag, Object ref, String name, Object parameter, Object webRequest, Object ret) throws Exception {
        return impl.pathVariableMethodArgumentResolver_resolveName(ref, name, parameter, webRequest, ret);
    }

    /**
     * Each unmarshal0 overload needs its own hook because the descriptor fixes the parameter
     * types; this one alone carries two inputs, the reader and the input source.
     */
    @ExitHookFor(method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Lorg/xml/sax/XMLReader;Lorg/xml/sax/InputSource;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;", override = true)
    public static Object unmarshallerImpl_unmarshal0_inputSource(Object tag, Object ref, Object xmlReader, Object source, Object expectedType, Object ret) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(ref, xmlReader, source, expectedType, ret);
    }

    @ExitHookFor(method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/transform/Source;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;", override = true)
    public static Object unmarshallerImpl_unmarshal0_source(Object tag, Object ref, Object source, Object expectedType, Object ret) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_source_impl(ref, source, expectedType, ret);
    }

    @ExitHookFor(method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Lorg/w3c/dom/Node;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;", override = true)
    public static Object unmarshallerImpl_unmarshal0_node(Object tag, Object ref, Object node, Object expectedType, Object ret) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_node_impl(ref, node, expectedType, ret);
    }

    @ExitHookFor(method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/stream/XMLStreamReader;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;", override = true)
    public static Object unmarshallerImpl_unmarshal0_xmlStreamReader(Object tag, Object ref, Object xmlStreamReader, Object expectedType, Object ret) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlStreamReader_impl(ref, xmlStreamReader, expectedType, ret);
    }

    @ExitHookFor(method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/stream/XMLEventReader;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;", override = true)
    public static Object unmarshallerImpl_unmarshal0_xmlEventReader(Object tag, Object ref, Object xmlEventReader, Object expectedType, Object ret) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlEventReader_impl(ref, xmlEventReader, expectedType, ret);
    }

    @ExitHookFor(method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljava/io/InputStream;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;", override = true)
    public static Object unmarshallerImpl_unmarshal0_inputStream(Object tag, Object ref, Object inputStream, Object expectedType, Object ret) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_inputStream_impl(ref, inputStream, expectedType, ret);
    }

}
