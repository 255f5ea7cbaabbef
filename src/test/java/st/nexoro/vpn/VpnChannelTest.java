package st.nexoro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** What the screens ask of a running tunnel over nexoro/vpn, answered by the app and the native core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class})
public class VpnChannelTest {
    private static final String VPN = "nexoro/vpn";
    private static final String ALPHA = "{\"servers\":[\"alpha\"]}";

    // A version 5 run config carrying a control catalog: NXRTRUN\0, 5, serial, body length, body.
    static byte[] config(long serial, String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 5});
        out.writeLong(serial);
        out.writeInt(body.length());
        out.writeBytes(body);
        return bytes.toByteArray();
    }


    private Host host;

    Host connected() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        host = new Host();
        host.print = false;
        host.start();
        host.call("nexoro/vpn/events", "listen", null);
        Host.Reply start = host.call(VPN, "start", VpnConnectTest.startArgs(config(1, ALPHA)));
        Device.networkUp();
        for (int i = 0; i < 5 && !start.answered; i++) host.settle();
        assertNull(start.code);
        return host;
    }

    // The app keeps process-wide state: the next test starts from a stopped tunnel, its service destroyed as
    // Android would once it stopped itself (Robolectric keeps it).
    @After
    public void stop() throws Exception {
        host.call(VPN, "stop", null);
        host.service(NexoroVpnService.class).destroy();
        host.settle();
    }

    // Calls until the answer passes (the core works on its own threads), for at most ten seconds.
    static Object poll(Host host, String method, Map<String, Object> args, Predicate<Object> done) throws Exception {
        Object value = null;
        for (int i = 0; i < 100 && !done.test(value = host.call(VPN, method, args).value); i++) Thread.sleep(100);
        return value;
    }

    static Map<String, Object> catalogRequest() {
        byte[] none = new byte[0];
        return Host.args("baseId", 1, "timeoutMillis", 5000, "token", "token".getBytes(), "deviceId", "device".getBytes(),
                "userAgent", none, "transportContract", none, "userCountry", none, "russianUi", false);
    }

    // A policy, then routes (a newer catalog) with a policy, reach the running core: each applied, the core's
    // policy epoch counts both, and the stats that follow carry the new route tag.
    @Test
    public void routeAndPolicyChangeOnRunningTunnel() throws Exception {
        Host host = connected();
        assertEquals(1L, host.call(VPN, "nativeCorePolicyEpoch", null).value);
        Host.Reply policy = host.call(VPN, "applyNativeCorePolicy", Host.args("policy", "block-ads".getBytes()));
        assertEquals("applied", ((Map<?, ?>) policy.value).get("receipt"));
        Host.Reply routes = host.call(VPN, "replaceNativeCoreRoutes",
                Host.args("config", config(2, ALPHA), "routeTag", "backup", "policy", "strict".getBytes()));
        assertEquals("applied", ((Map<?, ?>) routes.value).get("receipt"));
        assertEquals(3L, host.call(VPN, "nativeCorePolicyEpoch", null).value);
        host.received.clear();
        Object route = null;
        for (int i = 0; i < 20 && route == null; i++) { // the next stats tick (every 2 s)
            host.settle();
            for (Object[] event : host.received) {
                if ("stats".equals(((Map<?, ?>) event[2]).get("type"))) route = ((Map<?, ?>) event[2]).get("route");
            }
        }
        assertEquals("backup", route);
    }

    // A speed test polled to its result (bytes moved in the elapsed time, reported once), and a route latency
    // probe polled to its round trip.
    @Test
    public void speedTestAndLatencyProbePolledToResults() throws Exception {
        Host host = connected();
        assertEquals(true, host.call(VPN, "startSpeedTest", Host.args("requestId", 7, "mode", 1)).value);
        byte[] result = (byte[]) poll(host, "pollSpeedTest", Host.args("requestId", 7), v -> ((byte[]) v)[1] != 0);
        ByteBuffer b = ByteBuffer.wrap(result);
        assertEquals(1, result[1]);
        assertEquals(1, result[2]);
        long bytes = b.getLong(4), ms = b.getLong(12), bps = b.getLong(20);
        assertTrue(bytes > 0 && ms >= 1000);
        assertEquals(bytes * 8000.0 / ms, bps, bps / 100.0);
        assertNull(host.call(VPN, "pollSpeedTest", Host.args("requestId", 7)).value);
        assertEquals(true, host.call(VPN, "startRouteLatencyProbe", Host.args("requestId", 8, "config", "probe".getBytes())).value);
        Object rtt = poll(host, "pollRouteLatencyProbe", Host.args("requestId", 8), v -> (Integer) v != 0);
        assertTrue((Integer) rtt >= 1);
    }

    // A control catalog started and taken is the catalog the run config carries.
    @Test
    public void controlCatalogTaken() throws Exception {
        Host host = connected();
        Host.Reply request = host.call(VPN, "startProtectedControlCatalog", catalogRequest());
        @SuppressWarnings("unchecked")
        Map<String, Object> ids = (Map<String, Object>) request.value;
        byte[] taken = (byte[]) poll(host, "takeProtectedControlCatalog", ids, v -> ((byte[]) v)[1] != 0);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{1, 1});
        expected.write(ALPHA.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), taken);
    }

    // The notification copy set over the channel shows in the running tunnel's notification.
    @Test
    public void notificationCopyShowsInNotification() throws Exception {
        Host host = connected();
        Host.Reply copy = host.call(VPN, "setNotificationCopy", Host.args("title", "Nexoro", "connected", "Protected",
                "disconnect", "Turn off", "restart", "Reconnect", "connecting", "Connecting", "stopping", "Turning off",
                "waitingForNetwork", "Waiting", "error", "Failed", "disconnected", "Off"));
        assertNull(copy.code);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Protected", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Turn off", shown.actions[0].title.toString());
        assertEquals("Reconnect", shown.actions[1].title.toString());
    }

    // The refusals a screen relies on: the tunnel's calls while stopped; then, running, a route config the app or
    // the core rejects (a catalog rolled back), a blank notification label, a catalog taken under another lifecycle.
    @Test
    public void refusedCalls() throws Exception {
        host = new Host();
        host.print = false;
        host.start();
        assertEquals(0L, host.call(VPN, "nativeCorePolicyEpoch", null).value);
        assertEquals("runtime_failed", ((Map<?, ?>) host.call(VPN, "applyNativeCorePolicy", Host.args("policy", new byte[0])).value).get("receipt"));
        assertEquals(false, host.call(VPN, "startSpeedTest", Host.args("requestId", 9, "mode", 1)).value);
        assertEquals(false, host.call(VPN, "startRouteLatencyProbe", Host.args("requestId", 9, "config", "probe".getBytes())).value);
        assertEquals("VPN_CONTROL_CATALOG_UNAVAILABLE", host.call(VPN, "startProtectedControlCatalog", catalogRequest()).code);
        connected();
        assertEquals("VPN_NATIVE_ROUTE_CONFIG_INVALID",
                host.call(VPN, "replaceNativeCoreRoutes", Host.args("config", new byte[]{1, 2, 3}, "routeTag", "main")).code);
        Map<?, ?> rollback = (Map<?, ?>) host.call(VPN, "replaceNativeCoreRoutes",
                Host.args("config", config(0, ALPHA), "routeTag", "main")).value;
        assertEquals("configuration_failed", rollback.get("receipt"));
        assertEquals("NOTIFICATION_COPY_INVALID", host.call(VPN, "setNotificationCopy", Host.args("title", " ")).code);
        @SuppressWarnings("unchecked")
        Map<String, Object> ids = (Map<String, Object>) host.call(VPN, "startProtectedControlCatalog", catalogRequest()).value;
        ids.put("lifecycleGeneration", ((Number) ids.get("lifecycleGeneration")).longValue() + 1);
        assertArrayEquals(new byte[]{1, 3}, (byte[]) host.call(VPN, "takeProtectedControlCatalog", ids).value);
    }
}
