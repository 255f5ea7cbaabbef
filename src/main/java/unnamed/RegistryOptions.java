package unnamed;

/** Options of the engine's plugin registry: skipIntentRead leaves the activity's intent unread on attach. */
public final class RegistryOptions {
    public final boolean skipIntentRead;

    public RegistryOptions(boolean skipIntentRead) {
        this.skipIntentRead = skipIntentRead;
    }
}
