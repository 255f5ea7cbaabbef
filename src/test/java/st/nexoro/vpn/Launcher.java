package st.nexoro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.util.Base64;
import io.flutter.embedding.engine.FlutterJNI;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import unnamed.StandardMessageCodec;

/**
 * The start: does the host's part under Robolectric (the app and MainActivity made from the manifest, services,
 * receivers and activities that the app starts delivered as Android would) and plays the calls file named by the
 * system property "calls", one line at a time. The syntax is in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher implements FlutterJNI.DartSide {
    private static final StandardMessageCodec CODEC = new StandardMessageCodec();
    private final PrintStream out = System.out;
    private final Map<Integer, String> pending = new ConcurrentHashMap<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final AtomicInteger replyIds = new AtomicInteger();
    private final AtomicLong lastOutput = new AtomicLong();
    private ActivityController<MainActivity> main;
    private FlutterJNI engine;
    private int startId;

    @Test
    public void run() throws Exception {
        FlutterJNI.dartSide = this;
        Application app = RuntimeEnvironment.getApplication();
        out.println("app " + app.getClass().getName());
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                play(line.split("\\s+", line.startsWith("service ") || line.startsWith("activity ") ? 4 : 3));
            } catch (Exception e) {
                out.println("! " + e);
            }
            settle();
        }
    }

    private void play(String[] w) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String last = w[w.length - 1];
        Object json = w.length > 2 && (last.startsWith("{") || last.startsWith("[")) ? fromJson(new JSONTokener(last).nextValue()) : null;
        switch (w[0]) {
            case "message": // a raw message of the standard codec on a channel (Flutter plugins' pigeon APIs)
                send(w[1], encode(json), w[1] + " (message)");
                return;
            case "backend": { // backend <data file>: the backend stand-in on loopback, and the app pointed at it
                standin.NoticeBackend backend = new standin.NoticeBackend(new java.io.File(w[1]), null, 0);
                unnamed.ApiClient.endpoints = java.util.Collections.singletonList(backend.baseUrl());
                out.println("< backend " + backend.baseUrl());
                return;
            }
            case "broadcast":
                app.sendBroadcast(intent(w[1], json).setPackage(app.getPackageName()));
                return;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                return;
            case "service":
                deliverService(intent(w.length > 2 ? w[2] : null, json).setClassName(app, app.getPackageName() + "." + w[1]));
                return;
            case "activity":
                deliverActivity(intent(w.length > 2 ? w[2] : null, json).setClassName(app, app.getPackageName() + "." + w[1]));
                return;
            case "tile": {
                TileService tile = (TileService) service(NexoroTileService.class).get();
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
                JobService job = (JobService) service(Class.forName(app.getPackageName() + "." + w[1])).get();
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
                    target.send();
                    return;
                }
                out.println("! no notification titled " + t[0]);
                return;
            }
            default: { // channel method [json arguments]
                ByteArrayOutputStream call = new ByteArrayOutputStream();
                CODEC.writeValue(call, w[1]);
                CODEC.writeValue(call, json);
                send(w[0], call.toByteArray(), w[0] + " " + w[1]);
            }
        }
    }

    private static String line(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    private void send(String channel, byte[] message, String label) {
        int id = replyIds.incrementAndGet();
        pending.put(id, label);
        ByteBuffer buffer = ByteBuffer.allocateDirect(message.length);
        buffer.put(message);
        buffer.flip();
        engine().handlePlatformMessage(channel, buffer, id);
    }

    private FlutterJNI engine() {
        if (engine == null) {
            unnamed.FlutterEngineHolder holder = (unnamed.FlutterEngineHolder) main.get().channelCleanup.engine;
            engine = holder.flutterJni;
        }
        return engine;
    }

    private static byte[] encode(Object value) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CODEC.writeValue(stream, value);
        return stream.toByteArray();
    }

    // Dart's side: what the app sends is printed; its calls get no handler, as in a Dart side that doesn't listen.
    @Override
    public void onMessage(FlutterJNI engine, String channel, ByteBuffer message, int responseId) {
        this.engine = engine;
        Object first = message == null || !message.hasRemaining() ? null : CODEC.readValue(message);
        if (first instanceof String && message.hasRemaining()) {
            print("<< " + channel + " " + first + " " + show(CODEC.readValue(message)));
        } else if (channel.endsWith("/events") && message != null) {
            message.rewind();
            print("<< " + channel + " " + envelope(message));
        } else {
            print("<< " + channel + " " + show(first));
        }
        if (responseId != 0) engine.handlePlatformMessageResponse(responseId, null);
    }

    @Override
    public void onReply(FlutterJNI engine, int responseId, ByteBuffer reply) {
        String label = pending.remove(responseId);
        if (label == null) return;
        if (reply == null || !reply.hasRemaining()) {
            print("< " + label + " not implemented");
        } else if (label.endsWith("(message)")) {
            print("< " + label + " " + show(CODEC.readValue(reply)));
        } else {
            print("< " + label + " " + envelope(reply));
        }
    }

    private static String envelope(ByteBuffer reply) {
        if (reply.get() == 0) return "= " + show(CODEC.readValue(reply));
        return "error " + show(CODEC.readValue(reply)) + ": " + show(CODEC.readValue(reply)) + " " + show(CODEC.readValue(reply));
    }

    private void print(String text) {
        lastOutput.set(System.nanoTime());
        out.println(text);
    }

    private static String show(Object value) {
        if (value instanceof byte[]) return "base64:" + Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(show(item));
            return items.toString();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (text.length() > 1) text.append(", ");
                text.append(e.getKey()).append('=').append(show(e.getValue()));
            }
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }

    // JSON to the codec's values: objects are maps, arrays lists, "base64:..." strings byte arrays.
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("base64:")) {
            return Base64.decode(((String) json).substring(7), Base64.DEFAULT);
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Intent intent(String action, Object extras) {
        Intent intent = new Intent(action);
        if (extras instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
                Object v = e.getValue();
                String k = (String) e.getKey();
                if (v instanceof Integer) intent.putExtra(k, (Integer) v);
                else if (v instanceof Long) intent.putExtra(k, (Long) v);
                else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
                else if (v instanceof byte[]) intent.putExtra(k, (byte[]) v);
                else intent.putExtra(k, String.valueOf(v));
            }
        }
        return intent;
    }

    private ServiceController<?> service(Class<?> type) {
        @SuppressWarnings("unchecked")
        ServiceController<?> controller = services.computeIfAbsent(type,
                t -> Robolectric.buildService((Class<? extends Service>) t).create());
        return controller;
    }

    private void deliverService(Intent intent) throws Exception {
        service(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
    }

    private void deliverActivity(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == MainActivity.class) {
            main.newIntent(intent);
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activity = (Class<? extends Activity>) type;
            Robolectric.buildActivity(activity, intent).setup();
        }
    }

    // Lets the main looper and background work settle, delivering what the app started meanwhile, until nothing
    // has happened for a while.
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.nanoTime();
        long deadline = quietSince + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (started.getComponent() != null) deliverService(started);
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                busy = true;
                ServiceController<?> controller = stopped.getComponent() == null ? null
                        : services.remove(Class.forName(stopped.getComponent().getClassName()));
                if (controller != null) controller.destroy();
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                out.println("< started activity " + started);
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    deliverActivity(started);
                }
            }
            long now = System.nanoTime();
            if (busy || lastOutput.get() > quietSince) quietSince = now;
            if (now - quietSince > 400_000_000L) return;
            Thread.sleep(20);
        }
    }
}
