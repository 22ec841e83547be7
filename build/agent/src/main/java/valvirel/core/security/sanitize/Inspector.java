package valvirel.core.security.sanitize;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;

/**
 * Walks an object made from request data (an unmarshalled XML or JSON body, a resolved controller
 * argument): each string in it, in fields, arrays, lists and maps, is sanitized under the rule of
 * the request URI and tainted as servlet input.
 */
public final class Inspector {

    public static final boolean DISABLE_XML_JSON_TAINTING = Flag.getBoolean(UserOptions.DISABLE_XML_JSON_TAINTING);

    /** Objects nested deeper than this are left as they are. */
    private static final int MAX_DEPTH = 32;

    private static final Tainter TAINTER = new Tainter(TaintSource.HTTP_SERVLET);

    private final IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
    private final boolean sanitize = StringSanitizer.isSanitizationEnabled();
    private String uri;

    public Object inspect(Object object) throws SanitizerException {
        return inspect(object, new LoggingDetails(null));
    }

    /**
     * @return the object with its strings tainted (a string is returned as a tainted copy)
     * @throws SanitizerException if a string of the object is classified as an attack
     */
    public Object inspect(Object object, LoggingDetails details) throws SanitizerException {
        if (sanitize) {
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        }
        return inspectValue(object, details, 0);
    }

    private Object inspectValue(Object value, LoggingDetails details, int depth) throws SanitizerException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return inspectString((String) value, details);
        }
        if (depth >= MAX_DEPTH || visited.put(value, Boolean.TRUE) != null) {
            return value;
        }
        Class<?> clazz = value.getClass();
        if (clazz.isArray()) {
            if (!clazz.getComponentType().isPrimitive()) {
                for (int i = 0, n = Array.getLength(value); i < n; i++) {
                    Object element = Array.get(value, i);
                    Object inspected = inspectValue(element, details.member("[" + i + "]"), depth + 1);
                    if (inspected != element) {
                        Array.set(value, i, inspected);
                    }
                }
            }
        } else if (value instanceof List) {
            inspectList((List<Object>) value, details, depth);
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                inspectValue(element, details, depth + 1);
            }
        } else if (value instanceof Map) {
            inspectMap((Map<Object, Object>) value, details, depth);
        } else if (!isPlatformClass(clazz)) {
            inspectFields(value, clazz, details, depth);
        }
        return value;
    }

    private String inspectString(String value, LoggingDetails details) throws SanitizerException {
        if (sanitize && StringSanitizer.logAndSanitize(value, details, uri) == SanitizerResult.ATTACK) {
            throw new SanitizerException("A potentially malicious payload was detected related to '"
                + details.getFormattedAttribute() + "'");
        }
        return TAINTER.taint(value);
    }

    private void inspectList(List<Object> list, LoggingDetails details, int depth) throws SanitizerException {
        int i = 0;
        for (ListIterator<Object> it = list.listIterator(); it.hasNext(); i++) {
            Object element = it.next();
            Object inspected = inspectValue(element, details.member("[" + i + "]"), depth + 1);
            if (inspected != element) {
                try {
                    it.set(inspected);
                } catch (UnsupportedOperationException e) {
                    // an unmodifiable list keeps its untainted element
                }
            }
        }
    }

    private void inspectMap(Map<Object, Object> map, LoggingDetails details, int depth) throws SanitizerException {
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object element = entry.getValue();
            Object inspected = inspectValue(element, details.member(String.valueOf(entry.getKey())), depth + 1);
            if (inspected != element) {
                try {
                    entry.setValue(inspected);
                } catch (UnsupportedOperationException e) {
                    // an unmodifiable map keeps its untainted value
                }
            }
        }
    }

    private void inspectFields(Object object, Class<?> clazz, LoggingDetails details, int depth) throws SanitizerException {
        for (Class<?> c = clazz; c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    Object inspected = inspectValue(value, details.member(field.getName()), depth + 1);
                    if (inspected != value && !Modifier.isFinal(modifiers)) {
                        field.set(object, inspected);
                    }
                } catch (SanitizerException e) {
                    throw e;
                } catch (RuntimeException e) {
                    // a field that can't be reached is left as it is
                } catch (IllegalAccessException e) {
                    // a field that can't be reached is left as it is
                }
            }
        }
    }

    private static boolean isPlatformClass(Class<?> clazz) {
        String name = clazz.getName();
        return clazz.isPrimitive() || name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
            || name.startsWith("sun.") || name.startsWith("com.sun.");
    }
}
