package unnamed;

/** Creates a Producer for a context and type key. */
public interface ProducerFactory {
    Producer create(FactoryContext context, TypeKey key);
}
