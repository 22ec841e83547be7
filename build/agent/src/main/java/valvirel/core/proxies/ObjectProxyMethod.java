package valvirel.core.proxies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public instance method of an ObjectProxy subclass as the implementation of one or more
 * methods of the proxied type. The generated proxy class delegates each listed method to it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ObjectProxyMethod {

    /**
     * The proxied methods as name plus descriptor, e.g. "readLine()Ljava/lang/String;", with an
     * optional owner prefix before a '.'. Left empty, the method proxies its own name and
     * descriptor.
     */
    String[] value() default {};
}
