package unnamed;

/** The stored install-referrer lookup: whether it is done, its result and the attempts so far. */
public final class ReferrerState {
    public final boolean done;
    public final String referrer;
    public final long clickSeconds;
    public final int attempts;

    public ReferrerState(boolean done, String referrer, long clickSeconds, int attempts) {
        this.done = done;
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.attempts = attempts;
    }
}
