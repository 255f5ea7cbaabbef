package unnamed;

/** A revocation of the session that owned the sticky config; sequence numbers revocations. */
public final class Revocation {
    public final OwnerToken session;
    public final long sequence;

    public Revocation(OwnerToken session, long sequence) {
        this.session = session;
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return "Revocation(session=" + session + ", sequence=" + sequence + ")";
    }
}
