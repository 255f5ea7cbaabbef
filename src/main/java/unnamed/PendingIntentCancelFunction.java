/*
 * Function object that cancels the PendingIntent it receives and returns Unit. Its single INSTANCE
 * carries metadata naming PendingIntent.cancel with arity 1.
 */
package unnamed;

import android.app.PendingIntent;

import kotlin.Unit;

public final class PendingIntentCancelFunction extends FunctionBase implements RouteHook {

    public static final PendingIntentCancelFunction INSTANCE = new PendingIntentCancelFunction(1, PendingIntent.class, "cancel", "cancel()V", 0);

    @Override // unnamed.RouteHook
    public final Object invoke(Object obj) {
        // Any argument that is not a PendingIntent fails here with ClassCastException.
        PendingIntent pendingIntent = (PendingIntent) obj;
        pendingIntent.cancel();
        return Unit.INSTANCE;
    }

    public PendingIntentCancelFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
