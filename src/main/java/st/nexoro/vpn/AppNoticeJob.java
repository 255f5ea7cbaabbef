package st.nexoro.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import unnamed.TaskRunner;

/**
 * Runs the notice work on a background thread; the job reports that it
 * continues after onStartJob returns.
 */
public final class AppNoticeJob extends JobService {

  public static final int JOB_ID = 0;

  @Override public boolean onStartJob(JobParameters params) {
    Context context = getApplicationContext();
    new Thread(
        new TaskRunner(this, params, context, (byte) 0), "nexoro-notices")
        .start();
    // True tells the system the work continues on the started thread after this returns.
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    // False: a job stopped by the system is not rescheduled.
    return false;
  }
}
