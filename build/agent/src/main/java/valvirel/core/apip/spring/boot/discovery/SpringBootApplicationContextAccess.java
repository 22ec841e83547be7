package valvirel.core.apip.spring.boot.discovery;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The ready Spring Boot application context, reached by reflection since the application's
 * Spring classes are not the agent's. Its request mappings are the application's API.
 */
public final class SpringBootApplicationContextAccess {
    public static final SpringBootApplicationContextAccess PROVIDER = new SpringBootApplicationContextAccess();

    private static final String HANDLER_MAPPING_BEAN = "requestMappingHandlerMapping";

    private volatile Object applicationContext;

    private SpringBootApplicationContextAccess() {
    }

    void setApplicationContext(Object applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The request mappings of the handler mapping bean, e.g. "{GET [/orders/{id}]}".
     *
     * @throws IllegalStateException when the application is not ready yet
     */
    public String[] getRequestMappings() throws Exception {
        final Object context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("Spring Boot application is not ready");
        }
        final Method getBean = context.getClass().getMethod("getBean", String.class);
        final Object handlerMapping = getBean.invoke(context, HANDLER_MAPPING_BEAN);
        final Method getHandlerMethods = handlerMapping.getClass().getMethod("getHandlerMethods");
        final Map<?, ?> handlerMethods = (Map<?, ?>) getHandlerMethods.invoke(handlerMapping);
        final String[] mappings = new String[handlerMethods.size()];
        int i = 0;
        for (Object mapping : handlerMethods.keySet()) {
            mappings[i++] = String.valueOf(mapping);
        }
        return mappings;
    }
}
