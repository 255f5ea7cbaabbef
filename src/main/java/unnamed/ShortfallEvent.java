package unnamed;

/** Journal event: one part of an owner a stop could not confirm as released. */
public final class ShortfallEvent {
    public final CleanupShortfall shortfall;

    public ShortfallEvent(CleanupShortfall shortfall) {
        this.shortfall = shortfall;
    }

    @Override
    public String toString() {
        return "rust-stop code=" + shortfall.name();
    }
}
