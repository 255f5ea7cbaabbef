package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import unnamed.CrashReporter;

/** Issue 5: crash reports, process journal and exit history (jobs 1 and 13). */
@RunWith(RobolectricTestRunner.class)
public class CrashAndExitHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the app's start again, as the next process start would (Robolectric ran it once before the test). */
    private void restart(ApplicationExitInfo exit) {
        if (exit != null) shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(exit);
        app.onCreate();
    }

    private ApplicationExitInfo exit(int reason, long timestamp) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName()).setPid(android.os.Process.myPid())
                .setReason(reason).setTimestamp(timestamp).build();
    }

    @Test
    public void jvmCrashOnThreadLeavesReportUntilAcknowledged() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Statics outlive a test under Robolectric: start as a fresh process, where no handler is installed yet.
            CrashReporter.enabled = false;
            Thread.setDefaultUncaughtExceptionHandler(null);
            restart(null);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("tunnel\nbroke", new IllegalArgumentException("root"));
            }, "vpn-worker");
            thread.start(); // the JVM hands the throwable to the installed default handler, on that thread
            thread.join();

            Host host = new Host();
            host.print = false;
            host.start();
            List<?> reports = (List<?>) host.call("nexoro/device", "pendingCrashReports", null).value;
            assertEquals(1, reports.size());
            Map<?, ?> report = (Map<?, ?>) reports.get(0);
            assertEquals("vpn-worker", report.get("thread"));
            assertEquals("java.lang.IllegalStateException", report.get("exception"));
            assertEquals("tunnel broke", report.get("message"));
            assertEquals("jvm", report.get("kind"));
            assertTrue((String) report.get("stack"), ((String) report.get("stack")).contains("Caused by: java.lang.IllegalArgumentException: root"));
            assertTrue((String) report.get("fingerprint"), ((String) report.get("fingerprint")).matches("android_crash_[0-9a-f]{64}"));

            assertEquals("INVALID_CRASH_REPORT_ID", host.call("nexoro/device", "acknowledgeCrashReport", null).code);
            assertTrue(host.call("nexoro/device", "acknowledgeCrashReport", Collections.singletonMap("id", report.get("id"))).answered);
            assertTrue(((List<?>) host.call("nexoro/device", "pendingCrashReports", null).value).isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void userRequestedExitStopsVpnOnlyAwayFromAnUpdate() throws Exception {
        long updatedAt = System.currentTimeMillis() - 3_600_000L;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = updatedAt;
        Host host = new Host();
        host.print = false;
        host.start();

        // The update itself stops the old process (within 5 minutes before to 10 seconds after it): not a user stop.
        restart(exit(ApplicationExitInfo.REASON_USER_REQUESTED, updatedAt + 5_000L));
        assertEquals(false, host.call("nexoro/vpn", "vpnStoppedByUser", null).value);

        restart(exit(ApplicationExitInfo.REASON_USER_REQUESTED, updatedAt + 20_000L));
        assertEquals(true, host.call("nexoro/vpn", "vpnStoppedByUser", null).value);
    }

    @Test
    public void unexpectedExitIsReportedWithJournalVersionUntilAcknowledged() throws Exception {
        // After this process's start, which the journal recorded with its pid and version.
        long crashedAt = System.currentTimeMillis() + 1_000L;
        restart(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, crashedAt));
        Host host = new Host();
        host.print = false;
        host.start();

        Map<?, ?> exit = (Map<?, ?>) host.call("nexoro/device", "previousUnexpectedExit", null).value;
        assertEquals(crashedAt, ((Number) exit.get("timestampMs")).longValue());
        assertEquals("1.0", exit.get("appVersion"));
        assertEquals("1", exit.get("appBuild"));
        assertEquals(1, ((List<?>) host.call("nexoro/device", "previousUnexpectedExits", null).value).size());

        assertEquals("INVALID_PROCESS_EXIT_TIMESTAMP",
                host.call("nexoro/device", "acknowledgePreviousProcessExit", Collections.singletonMap("timestampMs", 0)).code);
        host.call("nexoro/device", "acknowledgePreviousProcessExit", Collections.singletonMap("timestampMs", crashedAt));
        assertNull(host.call("nexoro/device", "previousUnexpectedExit", null).value);
    }

    @Test
    public void journalKeepsNewest32ParsedStartsAndUnreadableReportsAreDropped() throws Exception {
        File journal = new File(app.getNoBackupFilesDir(), "process-journal.txt");
        StringBuilder text = new StringBuilder("not a journal line\n");
        for (int i = 1; i <= 40; i++) text.append(i).append(' ').append(i * 1000L).append(" 0.9 9\n");
        Files.write(journal.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        restart(null);
        List<String> lines = Files.readAllLines(journal.toPath());
        assertEquals(32, lines.size());
        assertEquals("10 10000 0.9 9", lines.get(0));
        assertTrue(lines.get(31), lines.get(31).startsWith(android.os.Process.myPid() + " "));

        File reports = CrashReporter.getCrashDirectory(app);
        reports.mkdirs();
        File missingStack = new File(reports, "1700-42-0.json");
        File notAReport = new File(reports, "notes.json");
        Files.write(missingStack.toPath(), "{\"timestampMs\":1700,\"fingerprint\":\"f\",\"exception\":\"E\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(notAReport.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Host host = new Host();
        host.print = false;
        host.start();
        assertTrue(((List<?>) host.call("nexoro/device", "pendingCrashReports", null).value).isEmpty());
        assertFalse(missingStack.exists());
        assertTrue(notAReport.exists());
    }
}
