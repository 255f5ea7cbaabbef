package unnamed;

import java.util.concurrent.Executor;

/** Loads emoji font metadata on executor (set under lock) and reports to the callback. */
public abstract class FontMetadataLoader {
    public final Object lock = new Object();
    public Executor executor;

    public abstract void load(LoadCallback callback);
}
