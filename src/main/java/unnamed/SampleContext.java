package unnamed;

/** What a stats sample was taken under; the sample is dropped if any of it changed meanwhile. */
public final class SampleContext {
    public final long revision;
    public final AndroidRustSocketAuthorityKey authority;
    public final boolean degraded;

    public SampleContext(long revision, AndroidRustSocketAuthorityKey authority, boolean degraded) {
        this.revision = revision;
        this.authority = authority;
        this.degraded = degraded;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SampleContext other && revision == other.revision
                && java.util.Objects.equals(authority, other.authority) && degraded == other.degraded;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(revision, authority, degraded);
    }
}
