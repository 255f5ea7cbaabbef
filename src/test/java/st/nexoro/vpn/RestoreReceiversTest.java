/*
 * Covers the ways the VPN comes back after the service has ended: the boot broadcast, the Restart
 * and Disconnect actions of the service notification, the Connect notification that is posted when
 * a background restore is refused, and the consent and user-stop rules that block a restore. Each
 * test starts from TileWidgetTest.connected() and usually ends the service with destroyed(), which
 * leaves the kept config in place. Service state lasts across tests, so the tests that end
 * connected call stop at the end. The Device shadows take the place of the VPN builder and service
 * calls, and Tunnel.KEPT grows by one for each tunnel built.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.TileService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class, Device.Collapse.class})
public class RestoreReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The broadcast is limited to this package, and settling lets the receiver's work finish
    // before the caller asserts anything.
    private void send(Host host, String action) throws Exception {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        host.settle();
    }

    // The system destroys the service without a user stop; the sticky config stays.
    private void destroyed(Host host) throws Exception {
        // Stops the service directly instead of through the channel's stop call, then waits for
        // disconnected so that the restore starts from a stopped service.
        app.stopService(new Intent(app, NexoroVpnService.class));
        host.awaitStatus("disconnected");
    }

    // After boot NexoroVpnRestoreReceiver restores the VPN from the kept config.
    @Test
    public void bootRestores() throws Exception {
        Host host = TileWidgetTest.connected();
        destroyed(host);
        // Boot restores only because destroyed() left the config in place and did not record a
        // user stop.
        send(host, Intent.ACTION_BOOT_COMPLETED);
        host.awaitStatus("connected");
        host.call("nexoro/vpn", "stop", null); // the next test starts stopped
    }

    // The notification's Restart restarts the current session (one built for another session is ignored),
    // and its Disconnect stops the VPN.
    @Test
    public void notificationRestartAndDisconnect() throws Exception {
        Host host = TileWidgetTest.connected();
        // Scans every notification for actions titled Restart and Disconnect; if several match,
        // the last one wins, and a missing action fails later with a null.
        PendingIntent restart = null, disconnect = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.actions != null) for (Notification.Action a : n.actions) {
                if ("Restart".contentEquals(a.title)) restart = a.actionIntent;
                if ("Disconnect".contentEquals(a.title)) disconnect = a.actionIntent;
            }
        }
        int tunnels = Device.Tunnel.KEPT.size(); // a restart builds a new one
        Intent saved = shadowOf(restart).getSavedIntent();
        // Sends a copy of Restart whose generation is one higher than the saved one, so a saved 5
        // becomes 6; this copy is meant for another session, so no tunnel may be built.
        app.sendBroadcast(new Intent(saved).putExtra("notificationRequestGeneration", saved.getLongExtra("notificationRequestGeneration", 0) + 1));
        host.settle();
        assertEquals(tunnels, Device.Tunnel.KEPT.size());
        // The genuine intent must build exactly one new tunnel; the test waits for that tunnel
        // before it waits for connected.
        restart.send();
        host.await(() -> Device.Tunnel.KEPT.size() > tunnels);
        host.awaitStatus("connected");
        assertEquals(tunnels + 1, Device.Tunnel.KEPT.size());
        disconnect.send();
        host.awaitStatus("disconnected");
    }

    // When Android refuses the keep-alive job's background restore, "VPN is off" is posted; its Connect
    // restores the VPN.
    @Test
    @Config(shadows = Device.Refuse.class)
    public void refusedRestorePostsConnect() throws Exception {
        Host host = TileWidgetTest.connected();
        destroyed(host);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Arms the Refuse shadow so that the job's next restore attempt is refused.
        Device.Refuse.next = true;
        ((JobService) host.service(VpnKeepAliveJob.class).get()).onStartJob(null);
        // Keeps the last notification found on the restore channel.
        Notification off = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("nexoro_vpn_restore".equals(n.getChannelId())) off = n;
        }
        assertEquals("VPN is off", off.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Connect", off.actions[0].title.toString());
        off.actions[0].actionIntent.send();
        host.awaitStatus("connected");
        host.call("nexoro/vpn", "stop", null); // the next test starts stopped
    }

    // Without consent boot restores nothing, the widget opens the app and the tile's activity asks for consent first
    // (refused: nothing; given: RESTORE); after a user stop the app update restores nothing.
    @Test
    public void restoreNeedsConsentAndNoUserStop() throws Exception {
        Host host = TileWidgetTest.connected();
        destroyed(host);
        // A non-null prepare result makes VpnService.prepare return an intent, meaning VPN consent
        // is not held.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        send(host, Intent.ACTION_BOOT_COMPLETED);
        host.awaitStatus("disconnected");
        app.sendBroadcast(new Intent("st.nexoro.vpn.WIDGET_TOGGLE").setPackage(app.getPackageName()));
        // Runs the main looper so that the widget receiver handles the broadcast before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((TileService) host.service(NexoroTileService.class).get()).onClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tile click started the action activity; both activity instances below are built from
        // this same intent.
        Intent action = shadowOf(app).getNextStartedActivity();
        Activity refused = Robolectric.buildActivity(NexoroTileActionActivity.class, action).setup().get();
        // The activity asks for consent for a result; a cancelled answer finishes it and starts no
        // service.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        Activity given = Robolectric.buildActivity(NexoroTileActionActivity.class, action).setup().get();
        // Consent is marked as held before the OK result, so the restore that follows finds it
        // granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(given).receiveResult(shadowOf(given).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.awaitStatus("connected");
        host.call("nexoro/vpn", "stop", null);
        // After the user stop, the package-replaced broadcast must restore nothing.
        send(host, Intent.ACTION_MY_PACKAGE_REPLACED);
        host.awaitStatus("disconnected");
    }
}
