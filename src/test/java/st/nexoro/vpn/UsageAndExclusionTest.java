package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;
import android.os.Looper;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsageAndExclusionTest.Disallowed.class, Device.Protect.class, Device.Dup.class})
public class UsageAndExclusionTest {
    /** Device.Tunnel that also records the apps handed to addDisallowedApplication. */
    @Implements(VpnService.Builder.class)
    public static class Disallowed extends Device.Tunnel {
        static final List<String> APPS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected VpnService.Builder addDisallowedApplication(String name) {
            APPS.add(name);
            return builder;
        }
    }

    private static Map<?, ?> stats(Host host) {
        for (Object[] event : host.received) {
            if (event[2] instanceof Map && "stats".equals(((Map<?, ?>) event[2]).get("type"))) {
                return (Map<?, ?>) event[2];
            }
        }
        return null;
    }

    // Jobs 12 and 16: apps set with setExcludedApps (the app's own package is dropped from the set) reach the next
    // tunnel build; a connected run's sampled stats are recorded, and usageDays then lists today.
    @Test
    public void excludedAppsReachTheTunnelAndUsageDaysListToday() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        MainActivity activity = host.start();
        String own = activity.getPackageName();
        Host.Reply set = host.call("nexoro/device", "setExcludedApps",
                Collections.singletonMap("packages", Arrays.asList("com.example.mail", own)));
        assertEquals(Arrays.asList("com.example.mail"), ((Map<?, ?>) set.value).get("packages"));
        host.call("nexoro/vpn/events", "listen", null);
        Disallowed.APPS.clear();
        host.call("nexoro/vpn", "start", VpnConnectTest.startArgs(new byte[]{'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3}));
        Device.networkUp();
        host.settle();
        assertEquals(Arrays.asList(own, "com.example.mail"), Disallowed.APPS);
        for (int tick = 0; tick < 10 && stats(host) == null; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.settle();
        }
        Map<?, ?> stats = stats(host);
        assertTrue(stats != null);
        assertTrue(host.call("nexoro/vpn", "stop", null).answered);
        List<?> days = (List<?>) host.call("nexoro/device", "usageDays", null).value;
        assertEquals(1, days.size());
        Map<?, ?> today = (Map<?, ?>) days.get(0);
        assertEquals(LocalDate.now().toString(), today.get("date"));
        assertEquals(Arrays.asList(stats.get("route")), today.get("routes"));
        assertTrue((Long) today.get("protectedMillis") > 0);
    }
}
