package unnamed;

/** What a ProducerFactory creates. */
public interface Producer {
}
