package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

/**
 * The handle by which host backends and the guest class library reach their container.
 */
@Inaccessible
public final class ContainerReference {

    private final Container container;

    ContainerReference(Container container) {
        this.container = container;
    }

    public Container dereference() {
        return container;
    }
}
