package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.service.quicksettings.TileService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class, Device.Collapse.class})
public class TileWidgetTest {
    private static final byte[] CONFIG = {'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3};

    static Host connected() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        host.start();
        host.call("nexoro/vpn", "start", VpnConnectTest.startArgs(CONFIG));
        host.awaitStatus("connected");
        return host;
    }


    // A tile click on a connected VPN stops it (the tile shows it inactive); on the stopped VPN with the kept
    // config it restores it through NexoroTileActionActivity (consent held, then RESTORE).
    @Test
    public void tileClickStopsConnectedAndRestoresStopped() throws Exception {
        Host host = connected();
        TileService tile = (TileService) host.service(NexoroTileService.class).get();
        tile.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        host.awaitStatus("disconnected");
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        host.awaitStatus("connected");
        host.call("nexoro/vpn", "stop", null); // the service's state is process-wide: the next test starts stopped
    }

    // A widget tap (WIDGET_TOGGLE) on a connected VPN stops it; the next one restores it from the kept config.
    @Test
    public void widgetTapStopsConnectedAndRestoresStopped() throws Exception {
        Host host = connected();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
        host.awaitStatus("disconnected");
        app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
        host.awaitStatus("connected");
        host.call("nexoro/vpn", "stop", null); // the service's state is process-wide: the next test starts stopped
    }

    // Tile and widget on a stopped VPN with no kept config open the app; boot restores nothing.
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
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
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
        assertEquals("connected", host.status());
    }
}
