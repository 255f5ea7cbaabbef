/*
 * One-shot failure handler that forwards the first error passed to fail to its Function1 and
 * ignores every later call. The flag is flipped with an Unsafe compare-and-swap on the volatile
 * field. That field's offset is resolved once in the static initializer.
 */
package unnamed;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function1;

public final class OnceFailureHandler extends HandlerBase {
    public static final long invokedOffset;
    private volatile int _invoked$volatile;
    public final Function1 handler;

    static {
        try {
            Field field = OnceFailureHandler.class.getDeclaredField("_invoked$volatile");
            invokedOffset = UnsafeAccess.UNSAFE.objectFieldOffset(field);
        } catch (Throwable throwable) {
            throw throwUnchecked(throwable);
        }
    }

    public OnceFailureHandler(Function1 handler) {
        this.handler = handler;
    }

    @Override
    public final boolean isOneShot() {
        return true;
    }

    @Override
    public final void fail(Throwable error) {
        // Only the caller whose swap moves the flag from 0 to 1 runs the handler, so concurrent
        // fail calls still invoke it at most once.
        if (UnsafeAccess.UNSAFE.compareAndSwapInt(this, invokedOffset, 0, 1)) {
            this.handler.invoke(error);
        }
    }

    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
