package st.nexoro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.TileService;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric (the app and MainActivity made from the manifest, services,
 * receivers and activities that the app starts delivered as Android would) and plays the calls file named by the
 * system property "calls", one line at a time. The syntax is in the README.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class, Device.Collapse.class, Device.Refuse.class})
public class Launcher {
    private final Host host = new Host();
    private final PrintStream out = System.out;
    private final List<Object[]> waiting = new ArrayList<>();
    private final List<android.app.Activity> activities = new ArrayList<>(); // opened by the run, after MainActivity
    private Object lastReply; // the last answered reply's value, for ${KEY} in later lines
    private final java.util.Map<String, String> values = new java.util.HashMap<>(); // $apk, $sha256 of the last `apk` line
    private java.io.File apks;
    private standin.NoticeBackend backend; // the backend stand-in, once a `backend` line started it
    private int backendEvents; // its events printed so far
    private Object answered; // the permission request the user last answered

    @Test
    public void run() throws Exception {
        out.println("app " + RuntimeEnvironment.getApplication().getClass().getName());
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null); // the user's VPN consent is held
        // No system credential service on this device: androidx.credentials uses the Play services provider.
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(android.content.Context.CREDENTIAL_SERVICE, false);
        host.start();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Opened());
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("calls"))));
        lines.add("#"); // a last settle, for late replies
        for (String line : lines) {
            line = line.trim();
            for (java.util.Map.Entry<String, String> value : values.entrySet()) line = line.replace(value.getKey(), value.getValue());
            if (line.isEmpty() || line.startsWith("#") && !line.equals("#")) continue;
            if (!line.equals("#")) {
                line = fill(line);
                out.println("> " + line);
                try {
                    play(line.split("\\s+", line.startsWith("service ") || line.startsWith("activity ") ? 4 : 3));
                } catch (Exception e) {
                    out.println("! " + e);
                }
            }
            host.settle();
            for (Iterator<Object[]> i = waiting.iterator(); i.hasNext(); ) {
                Object[] call = i.next();
                if (((Host.Reply) call[1]).answered) {
                    out.println("< " + call[0] + " " + show(call[1]));
                    i.remove();
                }
            }
            for (; backend != null && backendEvents < backend.events().size(); backendEvents++) {
                out.println("<< backend event " + backend.events().get(backendEvents));
            }
        }
    }

    private void play(String[] w) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String last = w[w.length - 1];
        Object json = w.length > 2 && (last.startsWith("{") || last.startsWith("[")) ? Host.fromJson(new JSONTokener(last).nextValue()) : null;
        switch (w[0]) {
            case "message": // a raw message of the standard codec on a channel (Flutter plugins' pigeon APIs)
                answer(w[1], host.message(w[1], json));
                return;
            case "backend": { // backend <data file>: the backend stand-in on loopback, and the app pointed at it
                backend = new standin.NoticeBackend(new java.io.File(w[1]), null, 0);
                unnamed.ApiClient.endpoints = java.util.Collections.singletonList(backend.baseUrl());
                out.println("< backend " + backend.baseUrl());
                return;
            }
            case "network": // the default network comes up on interface "lo"
                if (w.length > 1 && w[1].equals("lost")) { Device.networkLost(); return; } // network lost: it goes away
                Device.networkUp();
                return;
            case "grant": // the user grants a runtime permission, or denies it; either answers the app's request for it
            case "deny": {
                if (w[0].equals("grant")) shadowOf(app).grantPermissions(w[1]);
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(host.main().get()).getLastRequestedPermission();
                if (asked != null && asked != answered && java.util.Arrays.asList(asked.requestedPermissions).contains(w[1])) {
                    answered = asked;
                    int[] results = new int[asked.requestedPermissions.length];
                    java.util.Arrays.fill(results, w[0].equals("grant") ? 0 : -1);
                    host.main().get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
                return;
            }
            case "broadcast":
                app.sendBroadcast(Host.intent(w[1], json).setPackage(app.getPackageName()));
                return;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                return;
            case "service":
                host.deliverService(Host.intent(w.length > 2 ? w[2] : null, json).setClassName(app, app.getPackageName() + "." + w[1]));
                return;
            case "activity":
                host.deliverActivity(Host.intent(w.length > 2 ? w[2] : null, json).setClassName(app, app.getPackageName() + "." + w[1]));
                return;
            case "tile": {
                TileService tile = (TileService) host.service(NexoroTileService.class).get();
                tile.onStartListening();
                if (w.length > 1 && w[1].equals("click")) tile.onClick();
                out.println("< tile state=" + tile.getQsTile().getState() + " label=" + tile.getQsTile().getLabel()
                        + " subtitle=" + tile.getQsTile().getSubtitle());
                return;
            }
            case "widget":
                app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
                return;
            case "job": {
                JobService job = (JobService) host.service(Class.forName(app.getPackageName() + "." + w[1])).get();
                out.println("< job " + w[1] + " started=" + job.onStartJob(null));
                return;
            }
            case "notifications":
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications()) {
                    StringBuilder actions = new StringBuilder();
                    if (n.actions != null) for (Notification.Action a : n.actions) actions.append(" [").append(a.title).append(']');
                    out.println("< notification channel=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
                }
                return;
            case "tap": { // tap <notification title> [action title]
                String[] t = line(w, 1).split("\\s*/\\s*");
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications()) {
                    if (!t[0].equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) continue;
                    PendingIntent target = n.contentIntent;
                    if (t.length > 1 && n.actions != null) {
                        for (Notification.Action a : n.actions) if (t[1].contentEquals(a.title)) target = a.actionIntent;
                    }
                    if (t.length > 1 && (n.actions == null || java.util.Arrays.stream(n.actions).noneMatch(a -> t[1].contentEquals(a.title)))) continue;
                    target.send();
                    return;
                }
                out.println("! no notification titled " + t[0]);
                return;
            }
            case "file": { // file NAME [TEXT]: writes TEXT ("base64:..." for bytes) as the user's document NAME, or prints it
                java.io.File file = new java.io.File(documents(), w[1]);
                if (w.length > 2) {
                    Files.write(file.toPath(), w[2].startsWith("base64:") ? (byte[]) Host.fromJson(w[2]) : w[2].getBytes("UTF-8"));
                    out.println("< file " + w[1] + " is " + android.net.Uri.fromFile(file));
                } else {
                    out.println("< file " + w[1] + (file.exists() ? ": " + new String(Files.readAllBytes(file.toPath()), "UTF-8") : " missing"));
                }
                return;
            }
            case "result": { // result CODE OK|CANCELED [NAME]: the activity started for result CODE ends, with the document NAME
                String[] r = w[2].split("\\s+");
                org.robolectric.shadows.ShadowActivity main = shadowOf(host.main().get());
                org.robolectric.shadows.ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
                if (started == null || started.requestCode != Integer.parseInt(w[1])) {
                    out.println("! no activity waits to return result " + w[1]);
                    return;
                }
                main.receiveResult(started.intent, r[0].equals("OK") ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED,
                        r.length > 1 ? new Intent().setData(android.net.Uri.fromFile(new java.io.File(documents(), r[1]))) : null);
                return;
            }
            case "activities": // the activities the run opened, and whether they are finishing
                for (android.app.Activity a : activities) {
                    out.println("< activity " + a.getClass().getName() + (a.isFinishing() ? " finishing" : " open"));
                }
                return;
            case "crash": { // crash [MESSAGE]: an uncaught exception on a new thread, handed to the app's installed handler
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException(w.length > 1 ? line(w, 1) : "crash");
                }, "crash");
                thread.start();
                thread.join();
                out.println("< crash on thread " + thread.getName() + " handled by " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
                return;
            }
            case "exit": { // exit REASON [DESCRIPTION]: Android records an exit of the app's process in its exit history
                String reason = w[1].toUpperCase(java.util.Locale.ROOT).replaceFirst("^REASON_", "");
                android.app.ApplicationExitInfo info = org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName()).setPid(android.os.Process.myPid()).setTimestamp(System.currentTimeMillis())
                        .setReason(reason.matches("\\d+") ? Integer.parseInt(reason)
                                : android.app.ApplicationExitInfo.class.getField("REASON_" + reason).getInt(null))
                        .setDescription(w.length > 2 ? line(w, 2) : null).build();
                shadowOf(app.getSystemService(android.app.ActivityManager.class)).addApplicationExitInfo(info);
                out.println("< exit pid=" + info.getPid() + " reason=" + info.getReason() + " timestampMs=" + info.getTimestamp());
                return;
            }
            case "apk": { // apk PACKAGE VERSIONCODE [SIGNER]: an APK made for the run, signed by the installed app's key or SIGNER's
                String[] a = line(w, 1).split("\\s+");
                if (apks == null) apks = Files.createTempDirectory("update").toFile();
                java.security.KeyStore.PrivateKeyEntry own = UpdateApk.key(apks, "app");
                UpdateApk.signInstalledApp(own);
                java.io.File apk = UpdateApk.make(apks, a[0], Long.parseLong(a[1]), a.length > 2 ? UpdateApk.key(apks, a[2]) : own);
                values.put("$apk", apk.getPath());
                values.put("$sha256", UpdateApk.sha256(apk));
                out.println("< apk " + apk + " sha256=" + values.get("$sha256"));
                return;
            }
            case "unknown-sources": // the user lets the app install apps in the screen it opened, and goes back
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                shadowOf(host.main().get()).receiveResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        android.net.Uri.parse("package:" + app.getPackageName())), android.app.Activity.RESULT_CANCELED, null);
                return;
            case "wait": // wait [MS]: the device's clock moves on MS (the main looper runs what falls due), then settles
                // until the calls still waiting are answered (an install's checks outlast a quiet spell)
                if (w.length > 1) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(w[1])));
                host.await(() -> waiting.stream().allMatch(call -> ((Host.Reply) call[1]).answered));
                return;
            case "destroy": // destroy CLASS: the system ends a running service (e.g. to reclaim memory)
                host.destroyService(Class.forName(app.getPackageName() + "." + w[1]));
                return;
            case "revoke": // the VPN is revoked (another VPN app took over, or consent withdrawn)
                ((android.net.VpnService) host.service(NexoroVpnService.class).get()).onRevoke();
                return;
            case "refuse": // Android refuses the app's next foreground service start (from the background)
                Device.Refuse.next = true;
                return;
            case "tun": // tun lost: the VPN interface goes away under the core (its descriptor reads as ended)
                Device.tunLost();
                return;
            case "sleep": { // sleep MS: the run settles for MS of real time (the app's own threads, e.g. the health loop, keep real time)
                for (long end = System.nanoTime() + Long.parseLong(w[1]) * 1_000_000L; System.nanoTime() < end; ) host.settle();
                return;
            }
            case "app": // app PACKAGE LABEL: a launchable app is installed
                Device.installApp(w[1], w[2]);
                return;
            case "shortcuts": // the app's published dynamic shortcuts
                for (android.content.pm.ShortcutInfo s : app.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts()) {
                    out.println("< shortcut " + s.getId() + " label=" + s.getShortLabel() + " rank=" + s.getRank());
                }
                return;
            case "cache": { // cache NAME TEXT: writes TEXT ("base64:..." for bytes) as NAME in the app's cache dir ($cache)
                java.io.File file = new java.io.File(app.getCacheDir(), w[1]);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), w[2].startsWith("base64:") ? (byte[]) Host.fromJson(w[2]) : w[2].getBytes("UTF-8"));
                values.put("$cache", file.getPath());
                out.println("< cache " + file);
                return;
            }
            case "content": // content URI: reads the URI through its content provider
                try (java.io.InputStream in = app.getContentResolver().openInputStream(android.net.Uri.parse(w[1]))) {
                    out.println("< content " + w[1] + " " + in.readAllBytes().length + " bytes");
                }
                return;
            case "background": // the app goes to the background, or comes back
            case "foreground":
                host.foreground(w[0].equals("foreground"));
                return;
            case "restart": // the app's process starts again
                host.restart();
                return;
            case "packets": { // packets COUNT [SIZE [udp|tcp ADDRESS:PORT]]: apps send IPv4 packets into the tunnel
                String[] p = line(w, 1).split("\\s+");
                String[] to = (p.length > 3 ? p[3] : "192.0.2.1:53").split(":");
                Device.packets(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 100,
                        p.length > 2 && p[2].equals("tcp") ? 6 : 17, java.net.InetAddress.getByName(to[0]), Integer.parseInt(to[1]));
                return;
            }
            default: // channel method [json arguments]
                answer(w[0] + " " + w[1], host.call(w[0], w[1], json));
        }
    }

    /** Prints a reply, or keeps the call waiting until it is answered. */
    private void answer(String call, Host.Reply reply) {
        if (reply.answered) {
            out.println("< " + call + " " + show(reply));
        } else {
            out.println("< " + call + " (no reply yet)");
            waiting.add(new Object[]{call, reply});
        }
    }

    private String show(Object reply) {
        lastReply = ((Host.Reply) reply).value;
        return reply.toString();
    }

    /** ${KEY} in a line: the first value named KEY in the last answered reply (e.g. a report's id). */
    private String fill(String line) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{(\\w+)\\}").matcher(line);
        StringBuffer text = new StringBuffer();
        while (m.find()) m.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(String.valueOf(find(lastReply, m.group(1)))));
        return m.appendTail(text).toString();
    }

    private static Object find(Object value, String key) {
        if (value instanceof java.util.Map && ((java.util.Map<?, ?>) value).containsKey(key)) return ((java.util.Map<?, ?>) value).get(key);
        Iterable<?> items = value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).values() : value instanceof List ? (List<?>) value : null;
        if (items != null) for (Object item : items) if (find(item, key) != null) return find(item, key);
        return null;
    }

    private static String line(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    /** The user's documents folder (shared storage), where the picker's documents are. */
    private static java.io.File documents() {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        return dir;
    }

    private final class Opened implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { activities.add(a); }
        public void onActivityStarted(android.app.Activity a) { }
        public void onActivityResumed(android.app.Activity a) { }
        public void onActivityPaused(android.app.Activity a) { }
        public void onActivityStopped(android.app.Activity a) { }
        public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
        public void onActivityDestroyed(android.app.Activity a) { }
    }
}
