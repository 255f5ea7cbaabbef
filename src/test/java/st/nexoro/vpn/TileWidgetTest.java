package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.service.quicksettings.TileService;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class, TileWidgetTest.Collapse.class})
public class TileWidgetTest {
    // Robolectric's tile has no system to hand the API 34+ PendingIntent to: the system sends it.
    @Implements(TileService.class)
    public static class Collapse extends ShadowTileService {
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(PendingIntent pending) throws Exception {
            pending.send();
        }
    }

    private static final byte[] CONFIG = {'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3};

    private static Host connected() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        host.start();
        host.call("nexoro/vpn", "start", VpnConnectTest.startArgs(CONFIG));
        Device.networkUp();
        host.settle();
        assertEquals("connected", status(host));
        return host;
    }

    private static Object status(Host host) throws Exception {
        return ((Map<?, ?>) host.call("nexoro/vpn", "status", null).value).get("status");
    }

    // Job 7: a tile click on a connected VPN stops it, and the tile shows it inactive.
    @Test
    public void tileClickStopsConnected() throws Exception {
        Host host = connected();
        TileService tile = (TileService) host.service(NexoroTileService.class).get();
        tile.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        host.settle();
        assertEquals("disconnected", status(host));
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    // Job 8: a widget tap (WIDGET_TOGGLE) on a connected VPN stops it.
    @Test
    public void widgetTapStopsConnected() throws Exception {
        Host host = connected();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
        host.settle();
        assertEquals("disconnected", status(host));
    }

    // Tile and widget on a stopped VPN with no kept config open the app.
    @Test
    public void stoppedWithoutConfigOpensApp() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        TileService tile = (TileService) host.service(NexoroTileService.class).get();
        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Implements(VpnService.class)
    public static class AlwaysOn extends Device.Protect {
        @Implementation(minSdk = 29)
        protected boolean isAlwaysOn() {
            return true;
        }
    }

    // With always-on set, tile and widget open the VPN settings and leave the VPN connected.
    @Test
    @Config(shadows = AlwaysOn.class)
    public void alwaysOnOpensVpnSettings() throws Exception {
        Host host = connected();
        Application app = RuntimeEnvironment.getApplication();
        ((TileService) host.service(NexoroTileService.class).get()).onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        host.settle();
        assertEquals("connected", status(host));
    }
}
