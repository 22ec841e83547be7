/*
 * Post-processing hooks for servlet service calls, XML unmarshalling, an object mapper read and
 * request-argument resolution. The service hook only records the request's local port on the
 * current thread event. Every other hook receives the intercepted call's result as returnObject. A
 * null result passes straight through. Otherwise, when XML/JSON tainting is not disabled and
 * sanitization or tainting is on, an Inspector checks the result, and whatever it returns replaces
 * the original. A SanitizerException becomes an exception fitted to the hooked API: a reflectively
 * built JAXBException for the unmarshal variants, an IOException for the mapper and a plain
 * Exception for the name resolvers.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.lang.reflect.Constructor;

import valvirel.core.access.ServletRequestAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.Action;
import valvirel.core.security.sanitize.Inspector;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerException;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.trampolines.SanitizationTrampoline;

public class SanitizationTrampolineImpl extends SanitizationTrampoline {

    /**
     * Set by each successful lookup in getJaxbException and reused only by calls that have no
     * unmarshaller to resolve through. A failed lookup leaves it as it was.
     */
    private static Constructor<?> jaxbConstructor;

    @Override
    protected Object frameworkServlet_service_impl(Object servlet, Object httpServletRequest, Object httpServletResponse) {
        // The event is per thread; when none is active nothing is recorded, and the hook still
        // returns Action.NOP.
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            // store the request's local port on the current event
            ServletRequestAccess access = ServletRequestAccess.get();
            // The port is stored as decimal text, so a request received on port 8443 records the
            // string "8443".
            ServletServiceEvent.setRequestLocalPort(event, Integer.toString(access.getLocalPort(httpServletRequest)));
        }
        return Action.NOP;
    }

    /**
     * XMLReader/InputSource variant; ref is the unmarshaller and is handed to getJaxbException so
     * that the exception class is found through its class loader.
     */
    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(
            Object ref,
            Object xmlReader,
            Object inputSource,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        // A null result is returned as null and never reaches the Inspector.
        if (returnObject == null) {
            return null;
        }
        // Inspection needs the disable flag off and at least one of sanitization or tainting on;
        // for example, tainting on with sanitization off still inspects, while the disable flag
        // set skips inspection whatever the other two say.
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                // The caller gets whatever inspect returns, which need not be the same object as
                // returnObject.
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                // getJaxbException only builds the exception, so it must be thrown here; its
                // message is always the fixed malicious-payload text.
                throw getJaxbException(ref);
            }
        }
        return returnObject;
    }

    /**
     * Same null check, gate and JAXB exception mapping as the XMLReader variant, for the Source
     * overload.
     */
    @Override
    protected Object unmarshallerImpl_unmarshal0_source_impl(
            Object ref,
            Object source,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                throw getJaxbException(ref);
            }
        }
        return returnObject;
    }

    /**
     * Same handling as the other unmarshal hooks, for the DOM node overload.
     */
    @Override
    protected Object unmarshallerImpl_unmarshal0_node_impl(
            Object ref,
            Object node,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                throw getJaxbException(ref);
            }
        }
        return returnObject;
    }

    /**
     * Same handling as the other unmarshal hooks, for the XMLStreamReader overload.
     */
    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(
            Object ref,
            Object xmlStreamReader,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                throw getJaxbException(ref);
            }
        }
        return returnObject;
    }

    /**
     * Same handling as the other unmarshal hooks, for the XMLEventReader overload.
     */
    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(
            Object ref,
            Object xmlEventReader,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                throw getJaxbException(ref);
            }
        }
        return returnObject;
    }

    /**
     * Same handling as the other unmarshal hooks, for the InputStream overload.
     */
    @Override
    protected Object unmarshallerImpl_unmarshal0_inputStream_impl(
            Object ref,
            Object inputStream,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                throw getJaxbException(ref);
            }
        }
        return returnObject;
    }

    /**
     * Same gate as the unmarshal hooks, but a rejected payload is reported as an IOException
     * instead of going through getJaxbException.
     */
    @Override
    protected Object objectMapper_readMapAndClose_impl(Object ref, Object jsonParser, Object javaType, Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject);
            } catch (SanitizerException ex) {
                throw new IOException("A payload has been classified as malicious");
            }
        }
        return returnObject;

    }

    /**
     * Inspects a resolved request parameter value, attaching logging details that name the
     * parameter.
     */
    @Override
    protected Object requestParamMethodArgumentResolver_resolveName(Object ref, String name, Object parameter, Object request,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            // A null parameter name becomes an empty label, so LoggingDetails.requestParameter
            // always receives a string.
            String paramName = name != null ? name : "";
            
            String attribute = LoggingDetails.requestParameter(paramName);
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject, new LoggingDetails(attribute));
            } catch (SanitizerException ex) {
                // Rejection here throws a plain Exception carrying the same fixed message as the
                // other hooks.
                throw new Exception("A payload has been classified as malicious");
            }
        }
        return returnObject;
    }

    
    /**
     * Mirrors the request-parameter hook, except that the logging label is built by
     * requestPathVariable.
     */
    @Override
    protected Object pathVariableMethodArgumentResolver_resolveName(Object ref, String name, Object parameter, Object request,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }
        if (!Inspector.DISABLE_XML_JSON_TAINTING && (StringSanitizer.isSanitizationEnabled() || TaintBackend.isTaintingEnabled())) {
            String pathVariableName = name != null ? name : "";
            
            String attribute = LoggingDetails.requestPathVariable(pathVariableName);
            Inspector inspector = new Inspector();
            try {
                return inspector.inspect(returnObject, new LoggingDetails(attribute));
            } catch (SanitizerException ex) {
                throw new Exception("A payload has been classified as malicious");
            }
        }
        return returnObject;
    }


    /**
     * Resolves the JAXBException constructor through the class loader of the given object
     * and caches it on success.
     * @param obj the unmarshaller instance
     * @return a JAXBException, or a plain exception if it cannot be created
     */
    private static Exception getJaxbException(Object obj) {
        // The cached constructor is used only for a null obj, so it gets a JAXBException once
        // any lookup has succeeded.
        if (jaxbConstructor != null && obj == null) {
            // newInstance can still fail, for example when the constructor itself throws; the
            // error is logged and a plain Exception with the same message is returned.
            try {
                return (Exception) jaxbConstructor.newInstance("A payload has been classified as malicious");
            } catch (Throwable t) {
                VMLog.error(LogCategory.SERVLET, t.getMessage());
                return new Exception("A payload has been classified as malicious");
            }
        }
        // With no cached constructor and no object there is no class loader to search, so the
        // fallback is used.
        if (obj == null) {
            VMLog.error(LogCategory.SERVLET, "A null object arg passed. Using default exception.");
            return new Exception("A payload has been classified as malicious");
        }
        try {
            // Going through the unmarshaller's own class loader finds the JAXBException class that
            // loader sees, which need not be visible from this class's loader.
            ClassLoader cl = obj.getClass().getClassLoader();
            Class<?> jaxbExceptionClass = Class.forName("javax.xml.bind.JAXBException", true, cl);
            Constructor<?> ctor = jaxbExceptionClass.getConstructor(String.class);
            ctor.setAccessible(true);
            // The cache is written before newInstance, so it stays set even if that call then
            // fails; a failure in forName or getConstructor leaves the previous value in place.
            jaxbConstructor = ctor;
            return (Exception) ctor.newInstance("A payload has been classified as malicious");
        } catch (Throwable ex) {
            // Catching Throwable also covers linkage errors as well as a missing class; every
            // failure ends in the same plain-Exception fallback.
            VMLog.error(LogCategory.SERVLET, ex.getMessage());
            return new Exception("A payload has been classified as malicious");
        }
    }
}
