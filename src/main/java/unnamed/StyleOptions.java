package unnamed;

/** Two modes and two flags read from a view's style. */
public final class StyleOptions {
    public int primaryMode;
    public int secondaryMode;
    public boolean primaryFlag;
    public boolean secondaryFlag;
}
