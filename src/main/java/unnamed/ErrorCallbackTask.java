/*
 * Delivers a JSON failure to a request's result callback as a ResultMessage with code 2. Kind 0
 * passes the exception message as it is, which may be null. Every other kind replaces a null or
 * empty message with "Unknown error". When the request has no callback,
 * SharedHelpers.throwUninitialized is called with "callback" and the task never returns normally.
 */
package unnamed;

import org.json.JSONException;

public final class ErrorCallbackTask implements Runnable {
    public final byte kind;
    public final ResultHolder request;
    public final JSONException exception;

    public ErrorCallbackTask(ResultHolder pendingRequest, JSONException jsonException, byte kind) {
        this.kind = kind;
        this.request = pendingRequest;
        this.exception = jsonException;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ResultHolder pendingRequest = this.request;
                JSONException jsonException = this.exception;
                ResultCallback callback = pendingRequest.callback;
                if (callback != null) {
                    callback.onResult(new ResultMessage(2, jsonException.getMessage()));
                } else {
                    SharedHelpers.throwUninitialized("callback");
                    throw null;
                }
                return;
            }
            default: {
                ResultHolder pendingRequest = this.request;
                JSONException jsonException = this.exception;
                ResultCallback callback = pendingRequest.callback;
                if (callback != null) {
                    String message = jsonException.getMessage();
                    // An empty message counts as missing: "" gives "Unknown error", while "bad
                    // token" is passed on unchanged.
                    if (message == null || message.length() <= 0) {
                        callback.onResult(new ResultMessage(2, "Unknown error"));
                    } else {
                        callback.onResult(new ResultMessage(2, message));
                    }
                } else {
                    SharedHelpers.throwUninitialized("callback");
                    throw null;
                }
                return;
            }
        }
    }
}
