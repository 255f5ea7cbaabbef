package unnamed;

/** The companion object of a class whose companion has no members of its own; kind tells which class. */
public final class CompanionHolder {
    public final byte kind;

    public CompanionHolder(byte kind) {
        this.kind = kind;
    }
}
