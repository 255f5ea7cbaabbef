package st.nexoro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import io.flutter.embedding.engine.FlutterJNI;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import unnamed.StandardMessageCodec;

/**
 * The host's part under Robolectric, for the launcher and the tests: it plays the Dart side of the app's channels
 * (what the app sends to Dart is printed and kept), starts MainActivity from the launcher intent, and delivers the
 * services, activities and broadcasts that the app starts as Android would.
 */
public class Host implements FlutterJNI.DartSide {
    private static final StandardMessageCodec CODEC = new PigeonCodec();
    private final PrintStream out = System.out;
    private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStart = new HashMap<>(); // each running service's latest startId
    private final AtomicInteger replyIds = new AtomicInteger();
    private final AtomicLong lastOutput = new AtomicLong();
    private ActivityController<MainActivity> main;
    private FlutterJNI engine;
    private int startId;

    /** A reply from the app: a value, an error (code, message, details), or an empty one (no handler: "not implemented"). */
    public static final class Reply {
        public boolean answered;
        public boolean implemented;
        public Object value;
        public String code;
        public String message;
        public Object details;

        @Override
        public String toString() {
            if (!implemented) return "not implemented";
            return code == null ? "= " + show(value) : "error " + code + ": " + message + " " + show(details);
        }
    }

    /** Method calls and events that the app sent to Dart, as (channel, method or null, arguments or event). */
    public final List<Object[]> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    public boolean print = true;

    /** Starts MainActivity from the launcher intent (the app is made from the manifest by Robolectric). */
    public MainActivity start() throws Exception {
        FlutterJNI.dartSide = this;
        engine = null;
        Device.Keys.install();
        Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        return main.get();
    }

    /**
     * The app's process starts again: MainActivity goes, the Application's onCreate runs as at a new process (the
     * statics its start sets cleared), then MainActivity starts from its launcher intent.
     */
    public MainActivity restart() throws Exception {
        main.pause().stop().destroy();
        unnamed.CrashReporter.enabled = false;
        Thread.setDefaultUncaughtExceptionHandler(null);
        MainActivity.notificationPermissionRequested = false;
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }

    /** The app goes to the background (MainActivity stopped, the process cached) or comes back to the foreground. */
    public void foreground(boolean shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = shown ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.List.of(process));
        if (shown) main.restart().resume();
        else main.pause().stop();
    }

    public ActivityController<MainActivity> main() {
        return main;
    }

    /** A Dart-side method call; the app and its background work settle before the reply is returned. */
    public Reply call(String channel, String method, Object arguments) throws Exception {
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        CODEC.writeValue(call, method);
        CODEC.writeValue(call, arguments);
        return send(channel, call.toByteArray(), false);
    }

    /** A raw message in the standard codec (the Flutter plugins' APIs); the reply's value is the decoded message. */
    public Reply message(String channel, Object value) throws Exception {
        return send(channel, encode(value), true);
    }

    private Reply send(String channel, byte[] message, boolean raw) throws Exception {
        int id = replyIds.incrementAndGet();
        Reply reply = new Reply();
        pending.put(id, new Object[]{reply, raw});
        ByteBuffer buffer = ByteBuffer.allocateDirect(message.length);
        buffer.put(message);
        buffer.flip();
        engine().handlePlatformMessage(channel, buffer, id);
        settle();
        return reply;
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

    // Dart's side: what the app sends is kept and printed; its calls get no handler, as in a Dart side that
    // doesn't listen.
    @Override
    public void onMessage(FlutterJNI engine, String channel, ByteBuffer message, int responseId) {
        this.engine = engine;
        Object first = message == null || !message.hasRemaining() ? null : CODEC.readValue(message);
        if (first instanceof String && message.hasRemaining()) {
            Object arguments = CODEC.readValue(message);
            received.add(new Object[]{channel, first, arguments});
            print("<< " + channel + " " + first + " " + show(arguments));
        } else if (channel.endsWith("/events") && message != null) {
            message.rewind();
            Reply event = envelope(message);
            received.add(new Object[]{channel, null, event.code == null ? event.value : event});
            print("<< " + channel + " " + event);
        } else {
            received.add(new Object[]{channel, null, first});
            print("<< " + channel + " " + show(first));
        }
        if (responseId != 0) engine.handlePlatformMessageResponse(responseId, null);
    }

    @Override
    public void onReply(FlutterJNI engine, int responseId, ByteBuffer reply) {
        Object[] waiting = pending.remove(responseId);
        if (waiting == null) return;
        Reply target = (Reply) waiting[0];
        if (reply != null && reply.hasRemaining()) {
            Reply decoded = (Boolean) waiting[1] ? null : envelope(reply);
            target.value = decoded == null ? CODEC.readValue(reply) : decoded.value;
            if (decoded != null) {
                target.code = decoded.code;
                target.message = decoded.message;
                target.details = decoded.details;
            }
            target.implemented = true;
        }
        target.answered = true;
        lastOutput.set(System.nanoTime());
    }

    private static Reply envelope(ByteBuffer reply) {
        Reply decoded = new Reply();
        decoded.answered = decoded.implemented = true;
        if (reply.get() == 0) {
            decoded.value = CODEC.readValue(reply);
        } else {
            decoded.code = String.valueOf(CODEC.readValue(reply));
            decoded.message = (String) CODEC.readValue(reply);
            decoded.details = CODEC.readValue(reply);
        }
        return decoded;
    }

    void print(String text) {
        lastOutput.set(System.nanoTime());
        if (print) out.println(text);
    }

    static String show(Object value) {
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
    static Object fromJson(Object json) throws Exception {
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

    static Intent intent(String action, Object extras) {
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

    public ServiceController<?> service(Class<?> type) {
        @SuppressWarnings("unchecked")
        ServiceController<?> controller = services.computeIfAbsent(type,
                t -> Robolectric.buildService((Class<? extends Service>) t).create());
        return controller;
    }

    public void deliverService(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        lastStart.put(type, ++startId);
        service(type).withIntent(intent).startCommand(0, startId);
    }

    /** The system ends a running service (onDestroy); the next intent to it creates a new instance. */
    public void destroyService(Class<?> type) {
        ServiceController<?> controller = services.remove(type);
        if (controller != null) controller.destroy();
    }

    public void deliverActivity(Intent intent) throws Exception {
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
    public void settle() throws Exception {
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
            // A service that stopped itself (stopSelf, or stopSelfResult with its latest startId) is ended.
            for (Map.Entry<Class<?>, ServiceController<?>> running : new ArrayList<>(services.entrySet())) {
                Object shadow = org.robolectric.shadow.api.Shadow.extract(running.getValue().get());
                int last = lastStart.getOrDefault(running.getKey(), 0);
                if (shadow instanceof org.robolectric.shadows.ShadowService service && service.isStoppedBySelf()
                        && (service.getStopSelfId() == last || service.getStopSelfResultId() == last
                        || service.getStopSelfId() + service.getStopSelfResultId() == 0)) {
                    busy = true;
                    destroyService(running.getKey());
                }
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's: what it shares
                print("< started activity " + started + (chosen == null ? "" : " sharing " + chosen.getParcelableExtra(Intent.EXTRA_STREAM)));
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

    /**
     * The standard codec plus the plugins' own pigeon types (above 127: a tag, then a standard body), which are
     * written from and read as a map of one key "@TAG" to the body, e.g. {"@130": [null, true]}.
     */
    static final class PigeonCodec extends StandardMessageCodec {
        @Override
        public void writeValue(ByteArrayOutputStream stream, Object value) {
            Object key = value instanceof Map && ((Map<?, ?>) value).size() == 1 ? ((Map<?, ?>) value).keySet().iterator().next() : null;
            if (key instanceof String && ((String) key).matches("@\\d+")) {
                stream.write(Integer.parseInt(((String) key).substring(1)));
                writeValue(stream, ((Map<?, ?>) value).get(key));
            } else {
                super.writeValue(stream, value);
            }
        }

        @Override
        public Object readValueOfType(byte type, ByteBuffer buffer) {
            return (type & 0xff) > 127 ? java.util.Collections.singletonMap("@" + (type & 0xff), readValue(buffer))
                    : super.readValueOfType(type, buffer);
        }
    }

    /** A map of method arguments from key, value pairs. */
    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** The VPN's status as the app answers nexoro/vpn status. */
    public Object status() throws Exception {
        return ((Map<?, ?>) call("nexoro/vpn", "status", null).value).get("status");
    }

    /**
     * Waits up to 30 s for a VPN status (under load the app's background work can pause for longer than a settle);
     * while a start waits for it, the default network comes up.
     */
    public void awaitStatus(String expected) throws Exception {
        for (long end = System.nanoTime() + 30_000_000_000L; !expected.equals(status()) && System.nanoTime() < end; ) {
            if (expected.equals("connected")) Device.networkUp();
        }
        org.junit.Assert.assertEquals(expected, status());
    }

    /** Settles until done holds (background work, such as an install's checks, can outlast a quiet spell), at most a minute. */
    public void await(java.util.function.BooleanSupplier done) throws Exception {
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) settle();
    }
}
