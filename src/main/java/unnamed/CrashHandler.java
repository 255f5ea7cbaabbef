package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The process's default uncaught-exception handler: writes a JVM crash report, then hands the
 * crash on to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            CrashReporter.INSTANCE.captureJvmCrash(context, thread.getName(), throwable, System.currentTimeMillis());
        } catch (Throwable e) {
            // A report that cannot be written must not hide the crash itself.
            Log.w("ExampleCrash", "jvm report was not written", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
