package unnamed;

/** The Producer made when nothing more specific is asked for. */
public final class DefaultProducer implements Producer {
}
