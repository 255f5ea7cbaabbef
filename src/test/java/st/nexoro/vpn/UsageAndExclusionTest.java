package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class})
public class UsageAndExclusionTest {

    /** The last stats event. */
    private static Map<?, ?> stats(Host host) {
        Map<?, ?> last = null;
        for (Object[] event : host.received) {
            if (event[2] instanceof Map && "stats".equals(((Map<?, ?>) event[2]).get("type"))) {
                last = (Map<?, ?>) event[2];
            }
        }
        return last;
    }

    // Apps set with setExcludedApps (the app's own package is dropped from the set) reach the next
    // tunnel build, but for one that isn't installed (the builder refuses it and the app skips it). Packets apps send
    // at once through the tunnel are taken one by one: the stats count what was carried, QUIC is blocked, and the
    // measured latency is above 0 (unknown). usageDays then lists today with that traffic.
    @Test
    public void excludedAppsReachTheTunnelAndUsageDaysListToday() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        MainActivity activity = host.start();
        String own = activity.getPackageName();
        Host.Reply set = host.call("nexoro/device", "setExcludedApps",
                Collections.singletonMap("packages", Arrays.asList("com.example.gone", "com.example.mail", own)));
        assertEquals(Arrays.asList("com.example.gone", "com.example.mail"), ((Map<?, ?>) set.value).get("packages"));
        Device.installApp("com.example.mail", "Mail");
        host.call("nexoro/vpn/events", "listen", null);
        host.call("nexoro/vpn", "start", VpnConnectTest.startArgs(new byte[]{'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3}));
        Device.networkUp();
        host.settle();
        assertEquals(Arrays.asList(own, "com.example.mail"), Device.Tunnel.established);
        Device.packets(4, 100, 17, InetAddress.getByName("192.0.2.1"), 53);
        Device.packets(2, 100, 17, InetAddress.getByName("192.0.2.9"), 443);
        for (int tick = 0; tick < 30 && (stats(host) == null || (Long) stats(host).get("sentBytes") == 0); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.settle();
        }
        Map<?, ?> stats = stats(host);
        assertEquals(400L, stats.get("sentBytes"));
        assertTrue((Long) stats.get("latencyMs") > 0);
        assertTrue(host.call("nexoro/vpn", "stop", null).answered);
        List<?> days = (List<?>) host.call("nexoro/device", "usageDays", null).value;
        assertEquals(1, days.size());
        Map<?, ?> today = (Map<?, ?>) days.get(0);
        assertEquals(LocalDate.now().toString(), today.get("date"));
        assertEquals(Arrays.asList(stats.get("route")), today.get("routes"));
        assertTrue((Long) today.get("protectedMillis") > 0);
        assertEquals(400L, today.get("uploadBytes"));
        assertEquals(2L, today.get("blockedAds"));
    }
}
