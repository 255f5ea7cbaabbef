package unnamed;

/** Kinds of display metrics sent to the engine; DEFAULT is the main display's. */
public final class MetricsType {
    public static final int DEFAULT = 0;

    private MetricsType() {
    }
}
