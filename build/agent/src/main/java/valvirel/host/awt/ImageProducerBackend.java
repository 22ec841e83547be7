/*
 * Lets guest code drive a host ImageProducer. Each call takes a guest consumer accessor, swaps in
 * the host ImageConsumer it carries via getHostConsumer, and forwards to the wrapped producer, so
 * the producer only ever sees host consumers.
 */
package valvirel.host.awt;

import java.awt.image.ImageProducer;

/**
 * Access to host implementation of {@link ImageProducer}.
 */
public final
class ImageProducerBackend {
    
    private ImageProducer producer;
    
    
    /**
     * The producer field is assigned only here.
     */
    ImageProducerBackend(ImageProducer producer) {
        this.producer = producer;
    }

    public void addConsumer(ImageConsumerGuestAccessor consumer) {
        producer.addConsumer(consumer.getHostConsumer());
    }

    public void removeConsumer(ImageConsumerGuestAccessor consumer) {
        producer.removeConsumer(consumer.getHostConsumer());
    }

    public void startProduction(ImageConsumerGuestAccessor consumer) {
        producer.startProduction(consumer.getHostConsumer());
    }

    public void requestTopDownLeftRightResend(ImageConsumerGuestAccessor consumer) {
        producer.requestTopDownLeftRightResend(consumer.getHostConsumer());
    }
    
}
