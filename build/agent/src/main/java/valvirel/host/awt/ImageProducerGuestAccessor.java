package valvirel.host.awt;

/**
 * Implemented by the guest class library: a guest ImageProducer that host consumers register
 * with through ImageProducerProxy.
 */
public abstract class ImageProducerGuestAccessor {

    protected ImageProducerGuestAccessor() {
    }

    public abstract void addConsumer(ImageConsumerBackend backend);

    public abstract void removeConsumer(ImageConsumerBackend backend);

    public abstract void startProduction(ImageConsumerBackend backend);

    public abstract void requestTopDownLeftRightResend(ImageConsumerBackend backend);
}
