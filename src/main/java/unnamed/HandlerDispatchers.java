package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Handlers for dispatchers: asynchronous, so posted work is not held back by sync barriers. */
public final class HandlerDispatchers {
    private HandlerDispatchers() {
    }

    public static Handler createHandler(Looper looper) {
        return Handler.createAsync(looper);
    }
}
