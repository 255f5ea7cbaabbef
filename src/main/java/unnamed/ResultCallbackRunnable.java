package unnamed;

public final class ResultCallbackRunnable implements Runnable {
    public final byte kind;
    public final ResultCallback callback;
    public final ProviderResult result;

    public ResultCallbackRunnable(ResultCallback callback, ProviderResult result, byte kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 0 passes the result through as is, even null. Other kinds replace a null result
        // with a ProviderError, so the callback always gets a value.
        ProviderResult result = this.result;
        ResultCallback callback = this.callback;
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
