package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A background task queue: handlers set with it run one message at a time on its own thread. */
public final class WorkQueue {
    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "flutter-task-queue");
        thread.setDaemon(true);
        return thread;
    });
}
