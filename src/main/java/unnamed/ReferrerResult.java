package unnamed;

/** One answer of the install-referrer lookup, sent by TaskRunnable kind 15. */
public final class ReferrerResult {
    public final String referrer;
    public final boolean finished;
    public final long clickSeconds;

    public ReferrerResult(String referrer, boolean finished, long clickSeconds) {
        this.referrer = referrer;
        this.finished = finished;
        this.clickSeconds = clickSeconds;
    }
}
