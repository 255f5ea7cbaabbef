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

    @Test
    public void run() throws Exception {
        out.println("app " + RuntimeEnvironment.getApplication().getClass().getName());
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null); // the user's VPN consent is held
        // No system credential service on this device: androidx.credentials uses the Play services provider.
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(android.content.Context.CREDENTIAL_SERVICE, false);
        host.start();
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("calls"))));
        lines.add("#"); // a last settle, for late replies
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") && !line.equals("#")) continue;
            if (!line.equals("#")) {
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
                    out.println("< " + call[0] + " " + call[1]);
                    i.remove();
                }
            }
        }
    }

    private void play(String[] w) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String last = w[w.length - 1];
        Object json = w.length > 2 && (last.startsWith("{") || last.startsWith("[")) ? Host.fromJson(new JSONTokener(last).nextValue()) : null;
        switch (w[0]) {
            case "message": // a raw message of the standard codec on a channel (Flutter plugins' pigeon APIs)
                out.println("< " + w[1] + " " + Host.show(host.message(w[1], json).value));
                return;
            case "backend": { // backend <data file>: the backend stand-in on loopback, and the app pointed at it
                standin.NoticeBackend backend = new standin.NoticeBackend(new java.io.File(w[1]), null, 0);
                unnamed.ApiClient.endpoints = java.util.Collections.singletonList(backend.baseUrl());
                out.println("< backend " + backend.baseUrl());
                return;
            }
            case "network": // the default network comes up on interface "lo"
                Device.networkUp();
                return;
            case "grant": // the user grants a runtime permission
                shadowOf(app).grantPermissions(w[1]);
                return;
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
            case "destroy": // destroy CLASS: the system destroys a started service (as when it takes back memory)
                app.stopService(new Intent().setClassName(app, app.getPackageName() + "." + w[1]));
                return;
            case "refuse": // Android refuses the app's next foreground service start (from the background)
                Device.Refuse.next = true;
                return;
            default: { // channel method [json arguments]
                Host.Reply reply = host.call(w[0], w[1], json);
                if (reply.answered) {
                    out.println("< " + w[0] + " " + w[1] + " " + reply);
                } else {
                    out.println("< " + w[0] + " " + w[1] + " (no reply yet)");
                    waiting.add(new Object[]{w[0] + " " + w[1], reply});
                }
            }
        }
    }

    private static String line(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }
}
