/*
 * Tests drive the app's nexoro/device method channel through Host, which plays the Dart side for a
 * MainActivity started under Robolectric. Each test calls methods through value(), which needs an
 * answer with no error code, and checks device facts, the system screens started, app shortcuts,
 * the share provider, excluded apps and refused inputs. The Host subclass copies started activity
 * intents into started as each settle begins, so a test can take them in call order with
 * remove(0). keep stays false through host.start(), so activities started while launching are left
 * to Host's own handling.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The nexoro/device channel through the app's own MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    private static final String CH = "nexoro/device";
    /** Activities the app started, kept before Host.settle() takes them (the only host behaviour added here). */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Set true only after host.start() returns, so launch-time activities are never copied into
     * started.
     */
    private boolean keep;
    private final Host host = new Host() {
        @Override
        public void settle() throws Exception {
            Intent intent;
            while (keep && (intent = shadowOf(app()).getNextStartedActivity()) != null) started.add(intent);
            super.settle();
        }
    };

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void start() throws Exception {
        // Silences Host's log of what the app sends; replies are still kept in host.received.
        host.print = false;
        host.start();
        keep = true;
    }

    /**
     * A call counts as good when it was answered with no error code; the failure message shows the
     * method and the reply.
     */
    private Object value(String method, Object args) throws Exception {
        Host.Reply reply = host.call(CH, method, args);
        assertTrue(method + " " + reply, reply.answered && reply.code == null);
        return reply.value;
    }


    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        Map<?, ?> info = (Map<?, ?>) value("info", null);
        assertEquals(Build.MANUFACTURER, info.get("manufacturer"));
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(Build.VERSION.SDK_INT, info.get("sdkInt"));
        // Before Device.networkUp there is no physical network and no internet, so these checks
        // must come before the event below.
        assertNull(value("physicalNetwork", null));
        assertEquals(Boolean.FALSE, value("hasInternet", null));
        // Subscribing first lets the net event reach host.received once the network comes up.
        assertTrue(host.call("nexoro/vpn/events", "listen", null).answered);
        Device.networkUp();
        host.settle();
        // Messages on a /events channel are kept as (channel, null, event value), and the online
        // event is expected to be the latest one.
        Object[] net = host.received.get(host.received.size() - 1);
        assertEquals(Arrays.asList("nexoro/vpn/events", null, Host.args("type", "net", "online", true)), Arrays.asList(net));
        // No Play Store here: the stand-in's FEATURE_NOT_SUPPORTED ends the query with no referrer.
        Map<?, ?> referrer = (Map<?, ?>) value("installReferrer", null);
        assertEquals("none", referrer.get("status"));
        assertNull(referrer.get("referrer"));
        assertEquals(Boolean.FALSE, value("requestStoreReview", null));
        assertTrue(value("wallpaperAccent", null) instanceof Integer);
        // After networkUp the network is reported as wifi without an IPv6 address, and hasInternet
        // turns true.
        assertEquals(Host.args("type", "wifi", "ipv6Address", false), value("physicalNetwork", null));
        assertEquals(Boolean.TRUE, value("hasInternet", null));
        assertEquals(Host.args("batteryUnrestricted", false, "backgroundRestricted", false, "dataSaver", "disabled"),
                value("backgroundExecutionStatus", null));
        assertEquals(Boolean.FALSE, value("isBatteryUnrestricted", null));
        assertEquals("unknown", value("vpnLockdownState", null));
        // The expected country is derived from the default locale and upper-cased with
        // Locale.ROOT, so case rules of the current locale cannot change it.
        assertEquals(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT), value("storeCountry", null));
    }

    @Test
    public void systemScreensAreStarted() throws Exception {
        // Each value() call settles, which copies the intent started by that call; remove(0) takes
        // them in call order, so each must be taken before the next check.
        assertEquals(Boolean.TRUE, value("openVpnSettings", null));
        assertEquals("android.settings.VPN_SETTINGS", started.remove(0).getAction());
        // Only the intent is checked here; the answer of openAppDetails is not.
        value("openAppDetails", null);
        Intent details = started.remove(0);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + app().getPackageName(), details.getDataString());
        assertEquals(Boolean.TRUE, value("openDataUsage", null));
        assertEquals("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", started.remove(0).getAction());
        // The answer is null even though the battery-optimisation request screen is started.
        assertNull(value("requestBatteryUnrestricted", null));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started.remove(0).getAction());
        // Robolectric's device names no vendor, so the app details screen is the fallback and the answer false.
        assertEquals(Boolean.FALSE, value("openAutostart", null));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.remove(0).getAction());
    }

    @Test
    public void publishedShortcutIsTakenBackOnce() throws Exception {
        // Three id and label pairs; "fastest" has a blank label.
        value("setAppShortcuts", Host.args("connect", "Connect", "fastest", " ", "drive", "Drive"));
        List<ShortcutInfo> shortcuts = app().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Only two shortcuts are published, so the entry with the blank label is dropped.
        assertEquals(2, shortcuts.size());
        // The order getDynamicShortcuts returns is not relied on; the drive shortcut is picked by
        // its id.
        ShortcutInfo drive = shortcuts.get(shortcuts.get(0).getId().equals("drive") ? 0 : 1);
        assertEquals(1, drive.getRank());
        // Host passes an intent for MainActivity to newIntent, as a tap on the shortcut would.
        host.deliverActivity(drive.getIntent());
        assertEquals("drive", value("takeAppShortcut", null));
        // The first take returns the id and this second one null, so a shortcut is handed over
        // once.
        assertNull(value("takeAppShortcut", null));
    }

    @Test
    public void sharedImageIsReadableThroughTheProvider() throws Exception {
        File folder = new File(app().getCacheDir(), "share");
        folder.mkdirs();
        // Four bytes are enough; they only need to come back unchanged through the provider.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        try (FileOutputStream out = new FileOutputStream(new File(folder, "card.png"))) {
            out.write(png);
        }
        value("shareImage", Host.args("path", new File(folder, "card.png").getPath(), "title", "Nexoro"));
        // The started intent is a chooser; its EXTRA_INTENT holds the send intent, whose
        // EXTRA_STREAM is the shared URI.
        Intent send = started.remove(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("st.nexoro.vpn.share", uri.getAuthority());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            byte[] read = new byte[8];
            // The 8-byte buffer is larger than the 4-byte file, so a single read must return
            // exactly the file's length.
            assertEquals(png.length, in.read(read));
            assertEquals(Arrays.toString(png), Arrays.toString(Arrays.copyOf(read, png.length)));
        }
    }

    @Test
    public void excludedAppsAreStoredAndLaunchableAppsListed() throws Exception {
        // The list holds the same package twice, once with spaces around it, plus the app's own
        // package.
        Map<?, ?> set = (Map<?, ?>) value("setExcludedApps", Host.args("packages",
                Arrays.asList("com.example.bank", " com.example.bank ", app().getPackageName())));
        // Stored is only the trimmed package, once; the app's own package is left out.
        assertEquals(Collections.singletonList("com.example.bank"), set.get("packages"));
        assertEquals(set, value("excludedApps", null));
        // Once installed with a label, the package shows up in launchableApps as its only entry.
        Device.installApp("com.example.bank", "Bank");
        assertEquals(Collections.singletonList(Host.args("packageName", "com.example.bank", "label", "Bank")),
                value("launchableApps", null));
    }

    @Test
    public void refusedRequests() throws Exception {
        // Only a PNG directly in cacheDir/share is shared: not beside it, above it by "..", below it, nor another type.
        File cache = app().getCacheDir();
        File[] refused = {new File(cache, "card.png"), new File(cache, "share/../card.png"),
            new File(cache, "share/sub/card.png"), new File(cache, "share/card.txt")};
        // Making share/sub also makes share, so all four refused files can be created below.
        new File(cache, "share/sub").mkdirs();
        // The files exist, so each refusal comes from the path or the type, not from a missing
        // file.
        for (File path : refused) path.createNewFile();
        for (File path : refused) {
            Host.Reply reply = host.call(CH, "shareImage", Host.args("path", path.getPath()));
            // The path is the assertion message, so a failure names the file that was shared.
            assertEquals(path.getPath(), "share_failed", reply.code);
        }
        // No chooser was started for any of the refused paths.
        assertTrue(started.isEmpty());
        // None of the entries is kept, the number 7 included; the answer is an empty list, not an
        // error.
        Map<?, ?> set = (Map<?, ?>) value("setExcludedApps", Host.args("packages", Arrays.asList("not a package", "x", 7)));
        assertEquals(Collections.emptyList(), set.get("packages"));
        // Null arguments leave no dynamic shortcuts published.
        value("setAppShortcuts", null);
        assertTrue(app().getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
        // A shortcut intent carrying an id the app did not publish.
        host.deliverActivity(new Intent(app(), MainActivity.class).setAction("st.nexoro.vpn.action.SHORTCUT")
                .putExtra("st.nexoro.vpn.extra.SHORTCUT_ID", "unknown"));
        // The unknown id is not handed over.
        assertNull(value("takeAppShortcut", null));
        // An empty package name gets a null icon rather than an error.
        assertNull(value("appIcon", Host.args("packageName", "")));
    }
}
