package unnamed;

/**
 * Answers a device-channel call from a callback that may fire more than once; only the first
 * value is sent. Kind 0 carries the store country, kind 1 the install referrer map.
 */
public final class ReplyAdapter {
    public final ReplyChannel result;
    public final byte kind;
    private boolean answered;

    public ReplyAdapter(ReplyChannel result, byte kind) {
        this.result = result;
        this.kind = kind;
    }

    public void accept(Object value) {
        synchronized (this) {
            if (answered) {
                return;
            }
            answered = true;
        }
        result.success(value);
    }
}
