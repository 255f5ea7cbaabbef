package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

/** Hands a font load failure to the writer and shuts down the loading executor either way. */
public final class LoadCallback {
    public final ParcelWriter writer;
    public final ThreadPoolExecutor executor;

    public LoadCallback(ParcelWriter writer, ThreadPoolExecutor executor) {
        this.writer = writer;
        this.executor = executor;
    }

    public void onFailed(Throwable error) {
        try {
            writer.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
