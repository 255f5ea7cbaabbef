package unnamed;

public final class ResultFactory implements ProducerFactory {

    /**
     * Both arguments are ignored. Every call returns a new DefaultProducer.
     */
    @Override
    public final Producer create(FactoryContext message, TypeKey startForegroundService) {
        return new DefaultProducer();
    }
}
