package unnamed;

/** The renderer picked for this device and why (the reason is logged and cached). */
public final class RendererChoice {
    public final RendererType type;
    public final String reason;

    public RendererChoice(RendererType type, String reason) {
        this.type = type;
        this.reason = reason;
    }
}
