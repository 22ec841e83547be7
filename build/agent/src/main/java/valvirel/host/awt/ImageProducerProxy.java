/*
 * Wraps a guest image producer so host code can use it as a standard ImageProducer. Each host
 * ImageConsumer is paired with one ImageConsumerBackend, held in a synchronized map, and the guest
 * accessor receives that backend rather than the consumer. addConsumer, startProduction and
 * requestTopDownLeftRightResend all create the pairing on first use, and removeConsumer drops it.
 */
package valvirel.host.awt;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * A wrapper for the guest implementation of {@link java.awt.image.ImageProducer}.
 */
public final
class ImageProducerProxy implements ImageProducer {
    
    private final ImageProducerGuestAccessor accessor;
    /**
     * Maps host image consumers to their corresponding consumer backends.
     */
    private final Map<ImageConsumer, ImageConsumerBackend> consumers;
    

    public ImageProducerProxy(ImageProducerGuestAccessor accessor) {
        this.accessor = accessor;
        this.consumers = Collections.synchronizedMap(new HashMap<ImageConsumer, ImageConsumerBackend>());
    }

    /**
     * Looks up or creates the backend, so repeated calls for one consumer hand the guest the same
     * backend object each time.
     */
    private ImageConsumerBackend toImageConsumerBackend(ImageConsumer consumer) {
        ImageConsumerBackend backend = consumers.get(consumer);
        if (backend == null) {
            backend = new ImageConsumerBackend(consumer);
            consumers.put(consumer, backend);
        }
        return backend;
    }

    @Override
    @KeepClassMember
    public void addConsumer(ImageConsumer consumer) {
        ImageConsumerBackend backend = toImageConsumerBackend(consumer);
        accessor.addConsumer(backend);
    }

    @Override
    @KeepClassMember
    public boolean isConsumer(ImageConsumer consumer) {
        // Answered from the local map alone, without asking the guest; a consumer that was only
        // passed to startProduction also counts.
        return consumers.containsKey(consumer);
    }

    @Override
    @KeepClassMember
    public void removeConsumer(ImageConsumer consumer) {
        // The map entry is removed first, so a consumer that was never added leaves the guest
        // untouched.
        ImageConsumerBackend backend = consumers.remove(consumer);
        if (backend != null)
            accessor.removeConsumer(backend);
    }

    @Override
    @KeepClassMember
    public void startProduction(ImageConsumer consumer) {
        ImageConsumerBackend backend = toImageConsumerBackend(consumer);
        accessor.startProduction(backend);
    }

    @Override
    @KeepClassMember
    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        ImageConsumerBackend backend = toImageConsumerBackend(consumer);
        accessor.requestTopDownLeftRightResend(backend);
    }
}
