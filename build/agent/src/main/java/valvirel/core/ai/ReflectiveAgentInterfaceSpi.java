/*
 * Builds an AgentInterfaceSpi by calling a static, no-argument accessor on a holder class found by
 * name, which must return a map from capability id to implementation object. Each supported
 * capability's object is adapted to the capability's interface, either by a direct cast or by a
 * dynamic proxy that forwards each interface method to the instance's public method with the same
 * name and parameter types. The adapted objects are kept in an id-keyed map that getCapability
 * reads; any failure during construction is reported through the REFLECTION self-test and yields
 * null.
 */
package valvirel.core.ai;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Implement agent interface via reflection from a capability-map.
 */
public final class ReflectiveAgentInterfaceSpi implements AgentInterfaceSpi {

    private static final String PORTAL_CAPABILITY_HOLDER_CLASS_NAME = "obnonex.ai.CapabilityContainer";
    private static final String PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME = "getCapabilities";

    private final Map<String, Object> instances;

    private ReflectiveAgentInterfaceSpi(Map<String, Object> instances) {
        this.instances = instances;
    }

    @Override
    public <T> T getCapability(Capability<T> capability) {
        // Ids absent from the map give null, and Class.cast passes null through, so an optional
        // capability with no implementation returns null.
        Object impl = instances.get(capability.getId());
        return capability.getInterfaceClass().cast(impl);
    }

    public static AgentInterfaceSpi getObnonexAgentSpi() {
        return getSpi(
                PORTAL_CAPABILITY_HOLDER_CLASS_NAME,
                PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME
        );
    }

    public static AgentInterfaceSpi getSpi(String holderClassName, String accessorMethodName) {
        return getSpi(
                holderClassName, accessorMethodName, Capabilities.ALL_CAPABILITIES
        );
    }

    static AgentInterfaceSpi getSpi(String holderClassName, String accessorMethodName, List<Capability<?>> supportedCapabilities) {
        try {
            Class<?> holder = Class.forName(holderClassName);
            Method accessor = holder.getMethod(accessorMethodName);
            // The receiver is null, so the accessor must be static; a result that is not a Map
            // throws ClassCastException, which the catch below reports.
            Map<String, Object> instances = (Map<String, Object>) accessor.invoke(null);

            Map<String, Object> impls = new HashMap<String, Object>();

            // Only capabilities in supportedCapabilities are copied, so extra ids in the holder's
            // map are ignored; a missing required capability is reported and left out, while a
            // missing optional one is stored as null.
            for (Capability<?> cap : supportedCapabilities) {
                Object impl = instances.get(cap.getId());

                if (impl != null) {
                    impls.put(cap.getId(), mirrorize(impl, cap.getInterfaceClass()));
                } else if (cap.isRequired()) {
                    BuiltInSelfTest.REFLECTION.failIfEnabled("Missing implementation of the " + cap.getId() + " capability");
                } else {
                    impls.put(cap.getId(), null);
                }

            }

            return new ReflectiveAgentInterfaceSpi(impls);

        } catch (Throwable e) {
            BuiltInSelfTest.REFLECTION.failIfEnabled(e);
            return null;
        }

    }

    /**
     * Returns impl unchanged when it already implements the interface; otherwise matching is by
     * name and parameter types only, so return types are not compared, and the first interface
     * method with no public counterpart ends the attempt with a reported failure and null.
     */
    private static <T> T mirrorize(Object impl, Class<T> interfaceClass) {
        try {
            if (interfaceClass.isInstance(impl)) {
                return interfaceClass.cast(impl);
            }

            Class<?> instanceClass = impl.getClass();

            Map<Method, Method> interfaceToInstance = new HashMap<Method, Method>();

            for (Method toProxy : interfaceClass.getMethods()) {
                Method target;

                try {
                    target = instanceClass.getMethod(toProxy.getName(), toProxy.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    String message = "Can't implement " + interfaceClass + " by an instance of " + instanceClass + " : missing the " + toProxy + " method";
                    BuiltInSelfTest.REFLECTION.failIfEnabled(message);
                    return null;
                }

                interfaceToInstance.put(toProxy, target);
            }

            /*
                mirror the public methods of Object.class as well
            */
            for (Method toProxy : Object.class.getMethods()) {
                Method target;

                try {
                    target = instanceClass.getMethod(toProxy.getName(), toProxy.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    String message = "Something strange happened: Object of the class " + instanceClass + " miss the Object's method " + toProxy;
                    BuiltInSelfTest.REFLECTION.failIfEnabled(message);
                    return null;
                }

                interfaceToInstance.put(toProxy, target);
            }


            // Proxy dispatches equals, hashCode and toString to the handler with
            // java.lang.Object's Method objects, so the Object entries added above are what let
            // those calls find a target on the instance.
            InvocationHandler callHandler = new StructuralInheritanceProxy(impl, interfaceToInstance);

            // The proxy is defined in the interface's class loader, which must be able to resolve
            // interfaceClass.
            Object proxyObj = Proxy.newProxyInstance(
                    interfaceClass.getClassLoader(), new Class<?>[] {interfaceClass}, callHandler
            );

            return interfaceClass.cast(proxyObj);

        } catch (Throwable t) {
            BuiltInSelfTest.REFLECTION.failIfEnabled(t);
            return null;
        }
    }


    /**
     * Forwards every proxied call through the method map to the wrapped instance.
     */
    private static final class StructuralInheritanceProxy implements  InvocationHandler  {

        private Object instance;

        private final Map<Method, Method> interfaceToInstance;

        StructuralInheritanceProxy(Object instance, Map<Method, Method> interfaceToInstance) {
            this.interfaceToInstance = interfaceToInstance;
            this.instance = instance;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Method target = interfaceToInstance.get(method);
            try {
                return target.invoke(instance, args);
            } catch (InvocationTargetException e) {
                // Unwrapping makes callers of the proxy see the implementation's own exception
                // rather than the reflection wrapper.
                throw e.getCause();
            }
        }


    }

}
