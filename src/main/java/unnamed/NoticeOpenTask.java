package unnamed;

import android.content.Context;

/** Reports that a notice was opened, off the main thread. */
public final class NoticeOpenTask implements Runnable {
    public final Context context;
    public final String noticeId;

    public NoticeOpenTask(Context context, String noticeId) {
        this.context = context;
        this.noticeId = noticeId;
    }

    @Override
    public void run() {
        NoticeManager.postNoticeEvent(context, noticeId, "opened");
    }
}
