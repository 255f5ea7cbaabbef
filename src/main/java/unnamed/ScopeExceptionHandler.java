/*
 * Logs a coroutine failure that nothing else handled, at error level under the activity's log tag,
 * choosing the message by kind. It neither rethrows nor cancels anything.
 */
package unnamed;

import android.util.Log;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import st.nexoro.vpn.MainActivity;

/** Logs a failure that escapes MainActivity's IO scope (kind 0) or main scope (kind 1). */
public final class ScopeExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final MainActivity activity;
    public final byte kind;

    public ScopeExceptionHandler(MainActivity activity, byte kind) {
        // Registering under CoroutineExceptionHandler.Key is what lets coroutine contexts find
        // this element as their exception handler.
        super(CoroutineExceptionHandler.Key);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // Any kind other than 0 gets the main-scope message.
        Log.e(activity.logTag, kind == 0 ? "uncaught failure in IO scope" : "uncaught failure in main scope", exception);
    }
}
