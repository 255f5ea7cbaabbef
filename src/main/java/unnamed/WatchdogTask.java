package unnamed;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import st.nexoro.vpn.MainActivity;

/**
 * The main-thread watchdog (kind 8): while its holder still holds this thread, it posts a tick to
 * the main thread every 5 s and logs the main thread's stack when a tick waits longer than 5 s.
 * Interrupting the thread ends it.
 */
public final class WatchdogTask implements Runnable {
    public final TombstoneReader holder;
    public final byte kind;

    public WatchdogTask(TombstoneReader holder, byte kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = ((ActivityInitializers) holder.input).activity;
        Thread self = Thread.currentThread();
        try {
            while (holder.buffer == self) {
                CountDownLatch tick = new CountDownLatch(1);
                activity.mainHandler.post(tick::countDown);
                if (!tick.await(5000, TimeUnit.MILLISECONDS)) {
                    Throwable stack = new Throwable("main thread stack");
                    stack.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                    Log.w(activity.logTag, "main thread blocked for more than 5000 ms", stack);
                    tick.await();
                }
                Thread.sleep(5000);
            }
        } catch (InterruptedException e) {
            // onPause interrupts the watchdog; it just ends.
        }
    }
}
