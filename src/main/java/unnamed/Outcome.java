package unnamed;

/** What a ResultListener receives: the provider's data, or a ProviderError. */
public interface Outcome {
}
