package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The retained VPN error journal: one line per event,
 * "at=<ms> generation=<n> [build=<n>] processStart=<ms> <source> <body>", kept under 256 KiB in
 * the app's files directory. When it would grow past that, the older half is dropped and a
 * "journal code=EVENTS_DROPPED" line says how many lines went.
 */
public final class EventJournal {
    private static final long CAP_BYTES = 262144L;
    private static File file;
    private static String build;

    private EventJournal() {
    }

    public static synchronized void attach(Context context) {
        if (file != null) {
            return;
        }
        file = new File(context.getFilesDir(), "vpn-error-journal.log");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            build = Long.toString(info.getLongVersionCode());
        } catch (Exception e) {
            build = null;
        }
    }

    /** Appends one event; before attach, or when the write fails, the event is only logged. */
    public static synchronized void record(long generation, Object event) {
        long now = System.currentTimeMillis();
        long processStart = now - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
        String line = "at=" + now + " generation=" + generation + (build != null ? " build=" + build : "")
                + " processStart=" + processStart + " " + event + "\n";
        if (file == null) {
            Log.w("NexoroVpn", "journal not attached: " + event);
            return;
        }
        try {
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            if (file.length() + bytes.length > CAP_BYTES) {
                trim(now, generation, processStart);
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("NexoroVpn", "VPN error journal write failed", e);
        }
    }

    /** The retained journal summarised for dump, or null when nothing could be read. */
    public static synchronized String summary() {
        if (file == null) {
            return null;
        }
        try {
            String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            return RetainedVpnErrorSummary.summarizeRetainedErrors(System.currentTimeMillis(), text);
        } catch (IOException | RuntimeException e) {
            Log.w("NexoroVpn", "VPN error journal read failed", e);
            return null;
        }
    }

    private static void trim(long now, long generation, long processStart) throws IOException {
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        int dropped = (lines.length + 1) / 2;
        StringBuilder kept = new StringBuilder();
        for (int i = dropped; i < lines.length; i++) {
            kept.append(lines[i]).append('\n');
        }
        kept.append("at=").append(now).append(" generation=").append(generation)
                .append(build != null ? " build=" + build : "").append(" processStart=").append(processStart)
                .append(" journal code=EVENTS_DROPPED count=").append(dropped).append('\n');
        Files.write(file.toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
    }
}
