/*
 * Ignores the context and key and returns a new DefaultProducer on every call.
 */
package unnamed;

public final class ResultFactory implements ProducerFactory {

    @Override
    public final Producer create(FactoryContext context, TypeKey key) {
        return new DefaultProducer();
    }
}
