/*
 * Robolectric tests that replay the app's start (Application.onCreate) as successive process
 * starts. Each test first leaves behind what an earlier process would have left: an
 * ApplicationExitInfo on the shadow ActivityManager, journal lines, or crash files. It then reads
 * the outcome back through a Host's calls on "nexoro/device" and "nexoro/vpn", checking their
 * value, error code or answered flag. proto and varint encode protobuf bytes for a system
 * tombstone trace, and hex renders a SHA-256 digest for an expected fingerprint. Statics outlive a
 * test under Robolectric, so the crash test clears and later restores the default uncaught
 * exception handler.
 */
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

/** Crash reports, process journal and exit history. */
@RunWith(RobolectricTestRunner.class)
public class CrashAndExitHistoryTest {
    /**
     * One application for all starts; its package name and pid are what the built exits carry.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the app's start again, as the next process start would (Robolectric ran it once before the test). */
    private void restart(ApplicationExitInfo exit) {
        // The exit is queued before onCreate runs, so that start sees it as the earlier process's
        // exit; with null only the start itself runs.
        if (exit != null) shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(exit);
        app.onCreate();
    }

    /**
     * An exit of this package and this pid, the process the journal recorded, differing only in
     * reason and timestamp.
     */
    private ApplicationExitInfo exit(int reason, long timestamp) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName()).setPid(android.os.Process.myPid())
                .setReason(reason).setTimestamp(timestamp).build();
    }

    /** Protobuf fields (number, value, ...): numbers as varints, strings and byte[] messages length-delimited. */
    private static byte[] proto(Object... fields) {
        // Takes pairs of field number and value. The tag is number << 3 with wire type 0 for
        // numbers or 2 for String and byte[]; e.g. (2, "main") gives 0x12, length 4, then the four
        // UTF-8 bytes.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            // A value that is neither String nor byte[] must be a Number and the field number an
            // Integer, or the casts below throw.
            byte[] bytes = fields[i + 1] instanceof String ? ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8)
                    : fields[i + 1] instanceof byte[] ? (byte[]) fields[i + 1] : null;
            varint(out, (Integer) fields[i] << 3 | (bytes == null ? 0 : 2));
            // A number is written as its own varint; a string or nested message as its length,
            // followed by its bytes.
            varint(out, bytes == null ? ((Number) fields[i + 1]).longValue() : bytes.length);
            if (bytes != null) out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives the 64 digits the
     * fingerprints use.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static void varint(java.io.ByteArrayOutputStream out, long value) {
        // Writes the low 7 bits with the 0x80 continuation bit while higher bits remain: 300 gives
        // 0xac then 0x02. The unsigned shift lets a negative value such as -6 end after ten bytes.
        for (; (value & ~0x7fL) != 0; value >>>= 7) out.write((int) (value & 0x7f | 0x80));
        out.write((int) value);
    }

    @Test
    public void jvmCrashOnThreadLeavesReportUntilAcknowledged() throws Exception {
        // Kept so the finally block can put back whatever handler the runner had.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Statics outlive a test under Robolectric: start as a fresh process, where no handler is installed yet.
            CrashReporter.enabled = false;
            Thread.setDefaultUncaughtExceptionHandler(null);
            // A start with no earlier exit, so only the start's own setup runs, including whatever
            // handler it installs.
            restart(null);
            Thread thread = new Thread(() -> {
                // The newline and the cause check that the message comes out on one line ("tunnel
                // broke") and that the stack keeps the cause.
                throw new IllegalStateException("tunnel\nbroke", new IllegalArgumentException("root"));
            }, "vpn-worker");
            thread.start(); // the JVM hands the throwable to the installed default handler, on that thread
            // Waiting for the thread means the handler has finished before a new Host reads the
            // pending reports.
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
            // The fingerprint is the prefix plus 64 hex digits, the length of a SHA-256 digest.
            assertTrue((String) report.get("fingerprint"), ((String) report.get("fingerprint")).matches("android_crash_[0-9a-f]{64}"));

            // With no id the call is refused by code; the report stays pending until its own id is
            // acknowledged.
            assertEquals("INVALID_CRASH_REPORT_ID", host.call("nexoro/device", "acknowledgeCrashReport", null).code);
            assertTrue(host.call("nexoro/device", "acknowledgeCrashReport", Collections.singletonMap("id", report.get("id"))).answered);
            assertTrue(((List<?>) host.call("nexoro/device", "pendingCrashReports", null).value).isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void userRequestedExitStopsVpnOnlyAwayFromAnUpdate() throws Exception {
        // An update one hour back; both exits below lie a few seconds after it, still in the past.
        long updatedAt = System.currentTimeMillis() - 3_600_000L;
        // The update time is set on the shadow's package info, where the start reads
        // lastUpdateTime.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = updatedAt;
        Host host = new Host();
        host.print = false;
        host.start();

        // The update itself stops the old process (within 5 minutes before to 10 seconds after it): not a user stop.
        restart(exit(ApplicationExitInfo.REASON_USER_REQUESTED, updatedAt + 5_000L));
        // 5 seconds after the update lies inside the window, so the user-requested exit counts as
        // the update's.
        assertEquals(false, host.call("nexoro/vpn", "vpnStoppedByUser", null).value);

        // At 20 seconds after, the exit lies outside the 10-second margin, so the same reason now
        // counts as a user stop.
        restart(exit(ApplicationExitInfo.REASON_USER_REQUESTED, updatedAt + 20_000L));
        assertEquals(true, host.call("nexoro/vpn", "vpnStoppedByUser", null).value);
    }

    @Test
    public void unexpectedExitIsReportedWithJournalVersionUntilAcknowledged() throws Exception {
        // After this process's start, which the journal recorded with its pid and version.
        long crashedAt = System.currentTimeMillis() + 1_000L;
        // Its trace is the system's tombstone (Android's tombstone.proto): crashing thread 4243 of process 4242.
        byte[] thread = proto(1, 4243, 2, "nexoro-core",
                4, proto(1, 0x1a2b4, 4, "abort", 5, 164, 6, "/apex/com.android.runtime/lib64/bionic/libc.so", 8, "0123abcd"),
                4, proto(1, 0x1234, 6, "/data/app/st.nexoro.vpn-1/base.apk!lib/arm64-v8a/libnexoro_core.so"));
        // Fields: pid 4242, tid 4243, signal 6 with code -6, an abort message whose second line is
        // dropped, one cause, and threads 4242 ("main") and 4243. Only thread 4243, the tid, is
        // printed, as "nexoro-core (main=false)".
        byte[] tombstone = proto(5, 4242, 6, 4243, 10, proto(1, 6, 3, -6), 14, "tunnel state broken\nmore",
                15, proto(1, "null pointer dereference"), 16, proto(1, 4242, 2, proto(1, 4242, 2, "main")), 16, proto(1, 4243, 2, thread));
        // A native crash exit whose trace stream holds the tombstone bytes.
        restart(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName()).setPid(android.os.Process.myPid())
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(crashedAt)
                .setTraceInputStream(new java.io.ByteArrayInputStream(tombstone)).build());
        Host host = new Host();
        host.print = false;
        host.start();

        // The version and build come from the journal line that matches the exit's pid, not from
        // the exit itself.
        Map<?, ?> exit = (Map<?, ?>) host.call("nexoro/device", "previousUnexpectedExit", null).value;
        assertEquals(crashedAt, ((Number) exit.get("timestampMs")).longValue());
        assertEquals("1.0", exit.get("appVersion"));
        assertEquals("1", exit.get("appBuild"));
        // Each frame's pc is padded to 16 hex digits and its file cut to a base name,
        // "base.apk!lib/arm64-v8a/libnexoro_core.so" becoming "base.apk!libnexoro_core.so".
        // abort+164 joins the function name with its offset field.
        assertEquals("signal 6 (SIGABRT), code -6 (SI_TKILL)\nthread: nexoro-core (main=false)\nabort message: tunnel state broken\n"
                + "cause: null pointer dereference\nbacktrace (system tombstone):\n"
                + "#00 pc 000000000001a2b4  libc.so (abort+164) (BuildId: 0123abcd)\n"
                + "#01 pc 0000000000001234  base.apk!libnexoro_core.so", exit.get("trace"));
        assertEquals(1, ((List<?>) host.call("nexoro/device", "previousUnexpectedExits", null).value).size());

        // A zero timestamp is refused by code and changes nothing.
        assertEquals("INVALID_PROCESS_EXIT_TIMESTAMP",
                host.call("nexoro/device", "acknowledgePreviousProcessExit", Collections.singletonMap("timestampMs", 0)).code);
        // Acknowledging the exit's exact timestamp is what clears it from previousUnexpectedExit.
        host.call("nexoro/device", "acknowledgePreviousProcessExit", Collections.singletonMap("timestampMs", crashedAt));
        assertNull(host.call("nexoro/device", "previousUnexpectedExit", null).value);
    }

    @Test
    public void journalKeepsNewest32ParsedStartsAndUnreadableReportsAreDropped() throws Exception {
        File journal = new File(app.getNoBackupFilesDir(), "process-journal.txt");
        StringBuilder text = new StringBuilder("not a journal line\n");
        // One unparsable line and 40 parsed starts. With this start's own line that makes 41, and
        // keeping the newest 32 drops starts 1 to 9, so "10 10000 0.9 9" comes first and this
        // pid's line last.
        for (int i = 1; i <= 40; i++) text.append(i).append(' ').append(i * 1000L).append(" 0.9 9\n");
        Files.write(journal.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        restart(null);
        List<String> lines = Files.readAllLines(journal.toPath());
        assertEquals(32, lines.size());
        assertEquals("10 10000 0.9 9", lines.get(0));
        assertTrue(lines.get(31), lines.get(31).startsWith(android.os.Process.myPid() + " "));

        File reports = CrashReporter.getCrashDirectory(app);
        reports.mkdirs();
        // The name looks like a report, but its JSON has no stack, so the start deletes it.
        File missingStack = new File(reports, "1700-42-0.json");
        // The name does not look like a report, so it is left on disk and produces no report.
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

    @Test
    public void nativeCrashRecordBecomesReportWithResolvedFrames() throws Exception {
        // The record nexoro_crash's signal handler leaves (a real crash would end the JVM), read at the next start.
        File library = new File(System.getProperty("java.library.path"), "libnexoro_crash.so");
        byte[] elf = Files.readAllBytes(library.toPath());
        File apk = new File(app.getCacheDir(), "base.apk"); // the library stored uncompressed in the APK, as Android maps it
        String entry = "lib/x86_64/libnexoro_crash.so";
        java.util.zip.ZipEntry stored = new java.util.zip.ZipEntry(entry);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(elf);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // refuses it.
        stored.setMethod(java.util.zip.ZipEntry.STORED);
        stored.setSize(elf.length);
        stored.setCrc(crc.getValue());
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk))) {
            zip.putNextEntry(stored);
            zip.write(elf);
        }
        // A local file header is 30 bytes plus the name with no extra field here, so the
        // 29-character name puts the data at offset 59, 0x3b.
        long data = 30 + entry.length(); // where the entry's bytes start in the APK
        File record = new File(app.getNoBackupFilesDir(), "native-crash/native-record.txt");
        record.getParentFile().mkdirs();
        // The first pc lies in the library's mapping at offset 0, giving relative pc 0x1234. The
        // second lies in the APK mapped from the entry's offset, giving the same 0x1234 as
        // base.apk!libnexoro_crash.so. The third, 0x10, lies in no mapping, so its frame is
        // <unknown>.
        Files.write(record.toPath(), ("signal 11\ncode 1\nfault 0x10\npid 4242\ntid 4243\nthread nexoro-core\ntime 1700000000000\n"
                + "pc 0x7f0000001234\npc 0x7e0000001234\npc 0x10\n"
                + "map 7f0000000000-7f0000010000 r-xp 00000000 08:01 12 " + library.getAbsolutePath() + "\n"
                + "map 7e0000000000-7e0000010000 r-xp " + Long.toHexString(data) + " 08:01 13 " + apk.getAbsolutePath() + "\n"
                + "map 7d0000000000-7d0000001000 rw-p 00000000 00:00 0\n").getBytes(StandardCharsets.UTF_8));
        File panic = new File(record.getParentFile(), "rust-panic.txt"); // and a Rust panic's text the native side left
        Files.write(panic.toPath(), "panicked at src/lib.rs:10:7: len is 3\nthread: tokio-runtime-worker\nnote: backtrace"
                .getBytes(StandardCharsets.UTF_8));
        restart(null);
        // The start turns both files into reports and deletes them, so a later start cannot report
        // them again.
        assertFalse(record.exists());
        assertFalse(panic.exists());

        Host host = new Host();
        host.print = false;
        host.start();
        List<?> reports = (List<?>) host.call("nexoro/device", "pendingCrashReports", null).value;
        assertEquals(2, reports.size());
        // The two reports have no fixed order, so the panic is picked by its kind, and XOR with 1
        // later picks the other index.
        Map<?, ?> report = (Map<?, ?>) reports.get("rust_panic".equals(((Map<?, ?>) reports.get(0)).get("kind")) ? 0 : 1);
        assertEquals("RustPanic", report.get("exception"));
        assertEquals("panicked at src/lib.rs:10:7: len is 3", report.get("message"));
        assertEquals("tokio-runtime-worker", report.get("thread"));
        // The fingerprint leaves out the source location and numbers: "rust|src/lib.rs: len is #".
        assertEquals("native_panic_" + hex(java.security.MessageDigest.getInstance("SHA-256")
                .digest("rust|src/lib.rs: len is #".getBytes(StandardCharsets.UTF_8))), report.get("fingerprint"));
        report = (Map<?, ?>) reports.get(reports.indexOf(report) ^ 1);
        assertEquals("native_crash", report.get("kind"));
        assertEquals("SIGSEGV", report.get("exception"));
        assertEquals("SEGV_MAPERR fault addr 0x10", report.get("message"));
        assertEquals("nexoro-core", report.get("thread"));
        assertEquals(4242, report.get("pid"));
        assertEquals(1700000000000L, report.get("timestampMs"));
        assertTrue((String) report.get("fingerprint"), ((String) report.get("fingerprint")).matches("native_crash_[0-9a-f]{64}"));
        String[] frames = ((String) report.get("stack")).split("\n");
        assertEquals(3, frames.length);
        // The 40 hex digits are the build ID read from the ELF file itself.
        assertTrue(frames[0], frames[0].matches("#00 pc 0{12}1234  libnexoro_crash\\.so \\(BuildId: [0-9a-f]{40}\\)"));
        // The frame mapped through the APK resolves to the same library bytes, so only the index
        // and file name differ.
        assertEquals(frames[0].replace("libnexoro_crash.so", "base.apk!libnexoro_crash.so").replace("#00", "#01"), frames[1]);
        assertEquals("#02 pc 0000000000000010  <unknown>", frames[2]);
    }

    @Test
    public void retainedErrorJournalIsGroupedCriticalFirst() {
        // Records are at=, generation and optional build and processStart fields, then a source
        // and its fields; the at=900 line is written after at=1000 on purpose.
        String journal = "at=1000 generation=1 build=7 processStart=500 rust-start code=RUNTIME_FAILED reason=owner-slot-occupied\n"
                + "at=2000 generation=1 build=7 processStart=500 rust-route code=ROUTE_SELECTED candidate=2\n"
                + "at=900 generation=1 build=7 processStart=500 rust-start code=RUNTIME_FAILED reason=owner-slot-occupied\n"
                + "at=3000 generation=2 vpn-state stage=core_startup reason=timeout nativeCode=RUNTIME_FAILED\n"
                + "\nnot a record\n"
                + "at=3100 generation=2 build=0 startup code=UNEXPECTED_EXCEPTION\n"
                + "at=3200 generation=2 rust-start code=NOT_A_CODE\n"
                + "at=3300 generation=2 vpn-state stage=Core\n"
                + "at=4000 generation=2 journal code=EVENTS_DROPPED count=12\n";
        // records=5 counts the two rust-start lines, the route, the vpn-state timeout and
        // EVENTS_DROPPED. The blank line does not count among the four invalid ones. The
        // rust-start pair merges into one group with count=2, shown at its last line's time 0.900
        // with first=1.000 and clockRegressed=true. ageSeconds is 10500 minus 4000 ms, cut to 6.
        // ERROR groups come before ROUTE.
        assertEquals("--- retained VPN errors: critical first, newest first, UTC ---\n"
                + "records=5 groups=4 invalid=4 diskCapKiB=256\n"
                + "newest=1970-01-01T00:00:04.000Z ageSeconds=6\n"
                + "1970-01-01T00:00:04.000Z ERROR journal code=EVENTS_DROPPED count=12 count=1 first=1970-01-01T00:00:04.000Z"
                + " generation=2 build=unknown processStart=unknown\n"
                + "1970-01-01T00:00:03.000Z ERROR vpn-state stage=core_startup reason=timeout nativeCode=RUNTIME_FAILED count=1"
                + " first=1970-01-01T00:00:03.000Z generation=2 build=unknown processStart=unknown\n"
                + "1970-01-01T00:00:00.900Z ERROR rust-start code=RUNTIME_FAILED reason=owner-slot-occupied count=2"
                + " first=1970-01-01T00:00:01.000Z generation=1 clockRegressed=true build=7 processStart=1970-01-01T00:00:00.500Z\n"
                + "1970-01-01T00:00:02.000Z ROUTE rust-route code=ROUTE_SELECTED candidate=2 count=1 first=1970-01-01T00:00:02.000Z"
                + " generation=1 build=7 processStart=1970-01-01T00:00:00.500Z\n"
                + "--- end retained VPN summary ---\n", unnamed.RetainedVpnErrorSummary.summarizeRetainedErrors(10_500L, journal));
    }
}
