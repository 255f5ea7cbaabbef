package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** The process exit history that Android keeps for a package (API 30+), newest first. */
public final class ActivityManagerQuery {
    private ActivityManagerQuery() {
    }

    public static List<ApplicationExitInfo> exitInfos(ActivityManager activityManager, String packageName) {
        // pid 0 and maxNum 0 ask for every recorded exit of the package.
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }

    public static List<ApplicationExitInfo> historicalExitReasons(ActivityManager activityManager, String packageName) {
        return exitInfos(activityManager, packageName);
    }
}
