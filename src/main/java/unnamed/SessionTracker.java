/*
 * Coordinates one pending control request per lifecycle generation under a single lock. begin
 * records a request that becomes due 250 ms later. nextAttempt decides whether an attempt may run
 * now, and applyResult folds in the receipt for that attempt. A shared counter hands out request
 * revisions and reset epochs, so a receipt for an attempt issued before the last reset is ignored.
 */
package unnamed;

public final class SessionTracker {
    public long counter;
    public long epoch;
    public Long key;
    public ControlRequest pending;
    public Attempt active;
    public Long lastAttempt;
    public long backoffUntil;

    /**
     * Returns null during backoff, the stored active attempt if one exists, or a fresh attempt for
     * a due request once 2000 ms have passed since the last applied result. With the last applied
     * result at 10,000, now = 11,500 gives null and 12,000 gives an attempt. A fresh attempt is
     * not stored as active.
     */
    public final synchronized Attempt nextAttempt(long nowElapsedMs) {
        Object result;
        search: {
            ControlRequest request;
            if (nowElapsedMs < this.backoffUntil) {
                result = null;
            } else {
                Attempt existing = this.active;
                if (existing != null) {
                    result = existing;
                } else {
                    request = this.pending;
                    if (request == null) {
                        result = null;
                    } else if (nowElapsedMs < request.notBeforeMs) {
                        result = null;
                    } else {
                        Long last = this.lastAttempt;
                        if (last != null && nowElapsedMs - last < 2000L) {
                            result = null;
                        } else {
                            result = new Attempt(request, (OperationReceipt) null);
                        }
                    }
                    break search;
                }
            }
        }

        return (Attempt)result;
    }

    /**
     * A different generation first resets everything. With the counter at 4, reset sets the epoch
     * to 5 and the new request gets revision 6, so revisions issued after a reset are always above
     * its epoch.
     */
    public final synchronized void begin(long generation, ScreenEvent type, long nowElapsedMs) {
        type.getClass();
        Long prev = this.key;
        if (prev == null || prev != generation) {
            reset();
        }

        this.key = generation;
        this.pending = new ControlRequest(++this.counter, generation, type, nowElapsedMs + 250L);
    }

    /**
     * The epoch takes a new counter value, which makes every attempt issued earlier fail the
     * revision check in applyResult.
     */
    public final synchronized void reset() {
        this.epoch = ++this.counter;
        this.key = null;
        this.pending = null;
        this.active = null;
        this.lastAttempt = null;
        this.backoffUntil = 0L;
    }

    public final synchronized void applyResult(Attempt answeredAttempt, OperationReceipt receipt, long nowElapsedMs) {
        receipt.getClass();
        // A receipt counts only if a request is pending and the attempt is not older than the last
        // reset. The attempt, the receipt and the pending request must share a generation, and the
        // attempt must be no newer than the pending request.
        if (this.pending != null) {
            ControlRequest req = answeredAttempt.request;
            if (req.revision >= this.epoch) {
                ControlRequest cur = this.pending;
                if (cur.generation == req.generation && receipt.lifecycleGeneration == cur.generation && req.revision <= cur.revision) {
                    switch(receipt.result.ordinal()) {
                        // Ordinal 1 drops the active attempt and ordinal 54 keeps it together with
                        // its receipt; both wait 50 ms before the next attempt.
                        case 1:
                            this.active = null;
                            this.backoffUntil = nowElapsedMs + 50L;
                            break;
                        case 54:
                            this.active = new Attempt(answeredAttempt.request, receipt);
                            this.backoffUntil = nowElapsedMs + 50L;
                            break;
                        default:
                            this.active = null;
                            this.backoffUntil = 0L;
                            // Only APPLIED starts the 2000 ms spacing checked in nextAttempt.
                            if (receipt.result == ErrorCode.APPLIED) {
                                this.lastAttempt = nowElapsedMs;
                            }

                            // The pending request is cleared only if no later begin call has
                            // replaced it, so a newer revision stays queued.
                            if (this.pending.revision == answeredAttempt.request.revision) {
                                this.pending = null;
                            }
                    }

                    return;
                }
            }
        }
    }
}
