/*
 * Returns SystemClock.uptimeMillis() boxed as a Long; INSTANCE records that zero-argument method's
 * owner, name and signature in the base class.
 */
package unnamed;

import android.os.SystemClock;

public final class UptimeMillisFunction extends FunctionBase implements Action {
    /**
     * Signature "()J" means no arguments and a long result.
     */
    public static final UptimeMillisFunction INSTANCE = new UptimeMillisFunction(0, SystemClock.class, "uptimeMillis", "uptimeMillis()J", 0);

    public UptimeMillisFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        return SystemClock.uptimeMillis();
    }
}
