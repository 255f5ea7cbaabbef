/*
 * Looks up Thread's pre-handler getter by reflection the first time it is needed and caches the
 * result, including the case where no such getter exists. On API 26 and 27 it passes each
 * exception to the handler that the getter returns.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The bundled coroutine exception pre-handler: on Android 8.0 and 8.1 an uncaught coroutine
 * exception is first shown to the platform's uncaught-exception pre-handler, as a thread's would be.
 */
public final class DefaultServiceFactory implements ServiceFactory {
    /**
     * Holding this object means no lookup has run yet; after the lookup it holds the Method, or
     * null when none was usable.
     */
    private volatile Object preHandler = this;

    private Method preHandler() {
        Object current = this.preHandler;
        if (current != this) {
            return (Method) current;
        }
        Method method = null;
        try {
            Method candidate = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static getter is accepted, because it is called later with a null
            // receiver.
            if (Modifier.isPublic(candidate.getModifiers()) && Modifier.isStatic(candidate.getModifiers())) {
                method = candidate;
            }
        } catch (Throwable absent) {
        }
        // Failed lookups are cached as null too, so reflection runs at most once per thread race
        // rather than on every exception.
        this.preHandler = method;
        return method;
    }

    @Override
    public void handleException(Throwable exception) {
        int sdk = Build.VERSION.SDK_INT;
        // Outside API 26 to 27, such as on 25 or 28, the method returns before any reflection.
        if (sdk < Build.VERSION_CODES.O || sdk >= Build.VERSION_CODES.P) {
            return;
        }
        Method method = preHandler();
        Object handler = null;
        try {
            // A reflective failure leaves the handler null, so the exception reaches no
            // pre-handler.
            handler = method != null ? method.invoke(null) : null;
        } catch (ReflectiveOperationException ignored) {
        }
        if (handler instanceof Thread.UncaughtExceptionHandler) {
            ((Thread.UncaughtExceptionHandler) handler).uncaughtException(Thread.currentThread(), exception);
        }
    }
}
