/*
 * Runnable that hands a stored outcome to a listener when run.
 */
package unnamed;

public final class ResultCallbackRunnable implements Runnable {
    public final byte kind;
    public final ResultListener callback;
    public final Outcome result;

    public ResultCallbackRunnable(ResultListener callback, Outcome result, byte kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        Outcome result = this.result;
        ResultListener callback = this.callback;
        // Kind 0 passes the outcome as is, null included; any other kind first replaces a null
        // outcome with a ProviderError saying that no provider data was returned.
        switch (kind) {
            case 0:
                callback.onResult(result);
                return;
            default:
                if (result == null) {
                    result = new ProviderError("No provider data returned");
                }
                callback.onResult(result);
                return;
        }
    }
}
