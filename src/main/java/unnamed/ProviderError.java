package unnamed;

/** An Outcome saying the provider failed, with the reason. */
public final class ProviderError implements Outcome {
    public final String message;

    public ProviderError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ProviderError(" + this.message + ")";
    }
}
