/*
 * Defers an error report: run passes the stored Throwable to the onError method of the channel's
 * callback. Every kind value, 0, 1 or any other, takes that same call, so kind does not change
 * behaviour. error is not checked and is handed on as stored.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {
    public final byte kind;
    public final ResultChannel channel;
    public final Throwable error;

    public CallbackRunnable(ResultChannel resultChannel, Throwable errorInfo, byte kind) {
        this.kind = kind;
        this.channel = resultChannel;
        this.error = errorInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte kind = this.kind;
        Throwable errorInfo = this.error;
        ResultChannel resultChannel = this.channel;
        switch (kind) {
            case 0:
                resultChannel.callback().onError(errorInfo);
                return;
            case 1:
                resultChannel.callback().onError(errorInfo);
                return;
            default:
                resultChannel.callback().onError(errorInfo);
                return;
        }
    }
}
