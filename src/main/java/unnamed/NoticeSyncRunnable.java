package unnamed;

import android.content.Context;
import android.util.Log;

/** The immediate notice sync of syncNotices (kind 0), run on its own thread like the notice job. */
public final class NoticeSyncRunnable implements Runnable {
    public final Context context;
    public final byte kind;

    public NoticeSyncRunnable(Context context, byte kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            NoticeManager.pollNotices(context, 0L, true);
        } catch (Throwable t) {
            Log.w("NexoroNotices", "notice poll failed", t);
        }
    }
}
