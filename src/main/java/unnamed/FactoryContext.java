package unnamed;

/** The context a ProducerFactory creates in. */
public interface FactoryContext {
}
