package unnamed;

/** kotlinx.coroutines system properties, read once when the class loads. */
public final class CoroutineSystemProps {
    public static final int availableProcessors = kotlinx.coroutines.internal.SystemPropsKt.getAVAILABLE_PROCESSORS();

    private CoroutineSystemProps() {
    }
}
