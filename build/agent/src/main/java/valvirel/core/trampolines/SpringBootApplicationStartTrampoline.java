/*
 * Forwards the exit of Spring Boot's SpringApplicationRunListeners.ready to the first subclass
 * instance constructed, passing the listeners object, application context and startup duration.
 */
package valvirel.core.trampolines;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.recompiler.ExitHookFor;

public abstract class SpringBootApplicationStartTrampoline extends BootstrapTrampoline {

    @Stable
    private static SpringBootApplicationStartTrampoline impl;

    protected SpringBootApplicationStartTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void onApplicationReadyImpl(Object runListeners, Object context, Object duration);

    @ExitHookFor(method = "org/springframework/boot/SpringApplicationRunListeners.ready(Lorg/springframework/context/ConfigurableApplicationContext;Ljava/time/Duration;)V")
    public static void onApplicationReady(Object tag, Object thisObj, Object context, Object duration) {
        impl.onApplicationReadyImpl(thisObj, context, duration);
    }

}
