/*
 * Runnable that carries three untyped arguments and a kind byte that picks which task they belong
 * to. Kind 0 polls notices and then finishes a job, logging a failure instead of rethrowing it.
 * Kind 1 ends a view transition and tells the effect's listener it is done. Any other kind looks
 * up a font loading config, hands the loader the given executor and starts a load. The
 * constructor's argument order must match the casts each branch makes, or run fails with a
 * ClassCastException.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ThreadPoolExecutor;

import unnamed.ResultUtils.Result;
import kotlin.Unit;

import st.nexoro.vpn.AppNoticeJob;

public final class TaskRunner implements Runnable {
    public final byte kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunner(Object first, Object second, Object third, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        Object result;
        switch (this.kind) {
            case 0:
                AppNoticeJob appNoticeJob = (AppNoticeJob) this.first;
                JobParameters jobParameters = (JobParameters) this.second;
                Context context = (Context) this.third;
                // Catches every Throwable into a Result, so any failure is logged below instead of
                // escaping before jobFinished.
                try {
                    NoticeManager.pollNotices(context, 0L, true);
                    result = Result.constructor_impl(Unit.INSTANCE);
                } catch (Throwable th) {
                    result = ResultUtils.createFailure(th);
                }
                Throwable failure = Result.exceptionOrNull_impl(result);
                if (failure != null) {
                    Log.w("NexoroNotices", "notice poll failed", failure);
                }
                // Runs whether or not the poll failed, passing false so the job does not ask to be
                // rescheduled.
                appNoticeJob.jobFinished(jobParameters, false);
                return;
            case 1:
                ViewGroup viewGroup = (ViewGroup) this.first;
                View view = (View) this.second;
                ViewEffect effect = (ViewEffect) this.third;
                viewGroup.endViewTransition(view);
                ((EffectListener) effect.owner.listener).onEffectDone(effect);
                return;
            default:
                SidecarState sidecarState = (SidecarState) this.first;
                ParcelWriter parcelWriter = (ParcelWriter) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    FontLoaderConfig config = ServiceBase.createFontConfig((Context) sidecarState.value);
                    if (config != null) {
                        FontMetadataLoader loader = (FontMetadataLoader) config.loader;
                        // Sets the executor under the loader's own lock before load is called with
                        // it.
                        synchronized (loader.lock) {
                            loader.executor = threadPoolExecutor;
                        }
                        config.loader.load(new LoadCallback(parcelWriter, threadPoolExecutor));
                        return;
                    }
                    // Thrown into the catch below, so a missing config is reported and cleaned up
                    // like a failed load.
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable loadFailure) {
                    parcelWriter.onFailed(loadFailure);
                    // No load will run on this executor after a failure, so it is shut down here.
                    threadPoolExecutor.shutdown();
                    return;
                }
        }
    }
}
