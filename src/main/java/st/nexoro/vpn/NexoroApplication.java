/*
 * On each process start, installs a crash handler once, starts native crash capture and appends a
 * record of this start to a bounded journal file. On Android R and newer it also inspects the last
 * exit of the main process. Every step that touches files, system services or package data runs
 * inside a catch-all block whose failure is only logged, so none of them can stop the application
 * from starting.
 */
package st.nexoro.vpn;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlin.sequences.SequencesKt;

import unnamed.ActivityManagerQuery;
import unnamed.CacheKey;
import unnamed.CrashHandler;
import unnamed.CrashReporter;
import kotlin.collections.EmptyList;
import unnamed.IteratorWrapper;
import unnamed.ListUtils;
import unnamed.ResultUtils;
import unnamed.Sequences;
import unnamed.SharedHelpers;
import unnamed.ValueMapper;
import unnamed.VersionInfo;
import unnamed.NexoroVpnHelper;

public final class NexoroApplication extends Application {

  private static final String PROCESS_JOURNAL_FILE = "process-journal.txt";

  private static final int PROCESS_JOURNAL_LINES = 32;

  @Override public void onCreate() {
    super.onCreate();

    // The static flag keeps the handler from being installed twice, and the new handler is given
    // the previous default handler.
    if (!CrashReporter.enabled) {
      CrashReporter.enabled = true;
      Context context = getApplicationContext();
      Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, previousHandler));
    }

    NativeCrashCapture.install(this);

    // Append this start to the journal, keeping the newest entries, and
    // replace the file through a temporary copy.
    Object recorded;
    try {
      CacheKey version = CrashReporter.getAppVersion(this);
      VersionInfo entry = new VersionInfo(android.os.Process.myPid(),
              System.currentTimeMillis(), (String) version.first, (String) version.second);
      File file = new File(getNoBackupFilesDir(), PROCESS_JOURNAL_FILE);
      List<VersionInfo> previous;
      // A journal of 64 KiB or more is not read, and the journal starts over with only this entry.
      if (file.isFile() && file.length() < 65536L) {
        // Lines that do not parse (the empty one after the last newline included) are dropped.
        previous = (List) Sequences.toList(SequencesKt.mapNotNull(
                new IteratorWrapper(SharedHelpers.readText(file), (byte) 3),
            new ValueMapper((byte) 16)));
      } else {
        previous = EmptyList.INSTANCE;
      }

      List<VersionInfo> entries =
          ListUtils.plus(ListUtils.takeLast(PROCESS_JOURNAL_LINES - 1, previous), entry);
      File temporary = new File(file.getParentFile(), PROCESS_JOURNAL_FILE + ".tmp");
      String text = ListUtils.joinToString(entries, "", null, null, new ValueMapper((byte) 15), 30);
      SharedHelpers.writeText(temporary, text);

      // If the rename fails, the temporary file is deleted and the old journal stays as it was.
      if (!temporary.renameTo(file)) temporary.delete();
      recorded = Result.constructor_impl(Unit.INSTANCE);
    } catch (Throwable e) {
      recorded = ResultUtils.createFailure(e);
    }

    Throwable error = Result.exceptionOrNull_impl(recorded);

    if (error != null)
      Log.w("NexoroProcessJournal", "process start was not recorded", error);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Object observed;
      try {
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager == null) return;
        Iterable<?> packageExitHistory = ActivityManagerQuery.exitInfos(manager, getPackageName());
        Object match = null;
        Iterator<?> iterator = packageExitHistory.iterator();
        while (iterator.hasNext()) {
          Object element = iterator.next();
          ApplicationExitInfo exitInfo = (ApplicationExitInfo) element;
          // Only the first exit record whose process name equals the package name, meaning the
          // main process, is examined.
          if (SharedHelpers.bothNullOrEqual(exitInfo.getProcessName(), getPackageName())) { match = element; break;
          }
        }
        ApplicationExitInfo latest = (ApplicationExitInfo) match;
        if (latest == null) return;
        SharedPreferences preferences = getSharedPreferences("nexoro_process_exit", Context.MODE_PRIVATE);
        long seen = preferences.getLong("last_seen_exit_timestamp", 0L);
        if (latest.getTimestamp() <= seen) return;
        // The timestamp is stored before the reason is checked, so each exit is evaluated at most
        // once even if a later step throws.
        preferences.edit().putLong("last_seen_exit_timestamp", latest.getTimestamp()).apply();
        long appUpdatedAt = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;

        // A user request close to an app update is not treated as a user stop.
        int reason = latest.getReason();
        long exitTime = latest.getTimestamp();
        // A user-requested exit counts as a user stop only if it came more than 10 seconds after
        // the last update or more than 5 minutes before it. An exit 5 seconds after an update
        // meets neither condition and is ignored.
        if (reason == ApplicationExitInfo.REASON_USER_REQUESTED && (exitTime > appUpdatedAt + 10000L || appUpdatedAt - 300000L > exitTime)) {
          Log.i("NexoroUserStop", "the previous process was stopped by the user; keeping the VPN off");
          NexoroVpnHelper.Companion.markUserStopped(this);
        }

        observed = Result.constructor_impl(Unit.INSTANCE);
      } catch (Throwable e) {
        observed = ResultUtils.createFailure(e);
      }

      Throwable throwable = Result.exceptionOrNull_impl(observed);

      if (throwable != null) Log.w("NexoroUserStop", "process exit history unavailable", throwable);
    }
  }
}
