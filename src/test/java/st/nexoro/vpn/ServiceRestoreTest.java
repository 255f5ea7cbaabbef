package st.nexoro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import unnamed.ConfigFiles;
import unnamed.StartRecord;
import unnamed.TunnelStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class})
public class ServiceRestoreTest {
    private static final byte[] CONFIG = {'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3};
    private static final int KEEP_ALIVE_JOB = 1314390017;

    private static File sticky() {
        return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "sticky-vpn/tunnel.enc");
    }

    /** Connects and waits for the sticky config's save, which follows the connect (the first one makes the wrapping key, slow on a busy machine). */
    private static Host connectedAndKept() throws Exception {
        Host host = TileWidgetTest.connected();
        for (long until = System.currentTimeMillis() + 60000; !sticky().isFile() && System.currentTimeMillis() < until; ) {
            host.settle();
        }
        return host;
    }

    static java.util.List<android.app.Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class)).getAllNotifications();
    }

    private static Intent toService(String action) {
        return new Intent(action).setClassName(RuntimeEnvironment.getApplication(), NexoroVpnService.class.getName());
    }

    // A connect keeps the encrypted sticky config. After the system ended the service (its config ticket used
    // up, the instance gone) RESTORE brings the tunnel back from that file; the keep-alive job then leaves the running
    // service alone; a revoke cleans up and removes the file, after which RESTORE brings nothing back. Each end takes
    // the service's notification with it.
    @Test
    public void restoreBringsTheStickyConfigBack() throws Exception {
        Host host = connectedAndKept();
        assertTrue(sticky().length() > 0);
        host.destroyService(NexoroVpnService.class);
        host.settle();
        assertEquals("disconnected", host.status());
        assertTrue(notifications().isEmpty());
        assertTrue(unnamed.ConfigHandoff.entries.isEmpty());

        host.deliverService(toService("st.nexoro.vpn.RESTORE"));
        host.settle(); // the new owner's network monitor is registered
        Device.networkUp();
        host.settle();
        assertEquals("connected", host.status());
        Robolectric.buildService(VpnKeepAliveJob.class).create().get().onStartJob(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        ((VpnService) host.service(NexoroVpnService.class).get()).onRevoke();
        host.settle();
        assertEquals("disconnected", host.status());
        assertTrue(notifications().isEmpty());
        assertFalse(sticky().exists());
        host.deliverService(toService("st.nexoro.vpn.RESTORE"));
        host.settle(); // the new owner's network monitor is registered
        Device.networkUp();
        host.settle();
        assertEquals("disconnected", host.status());
    }

    // The sticky envelope: what saveTunnel seals loadTunnel opens; a pending policy update holds it back (file kept);
    // a changed byte is refused and the file deleted.
    @Test
    public void stickyEnvelope() throws Exception {
        Device.Keys.install();
        TunnelStore store = ConfigFiles.store(RuntimeEnvironment.getApplication());
        assertTrue(store.saveTunnel(new StartRecord(CONFIG, "main", new byte[]{1, 2}, 7)));
        StartRecord back = store.loadTunnel();
        assertArrayEquals(CONFIG, back.config);
        assertEquals("main", back.route);
        assertArrayEquals(new byte[]{1, 2}, back.policy);
        assertEquals(7, back.routeIndex);
        File pending = (File) store.pendingFile;
        assertTrue(pending.createNewFile());
        assertNull(store.loadTunnel());
        assertTrue(sticky().isFile());
        assertTrue(pending.delete());
        assertNotNull(store.loadTunnel());
        byte[] sealed = Files.readAllBytes(sticky().toPath());
        sealed[sealed.length - 1] ^= 1;
        Files.write(sticky().toPath(), sealed);
        assertNull(store.loadTunnel());
        assertFalse(sticky().exists());
    }

    // The keep-alive job with no service running: restores when a config is kept and the user did not stop; cancels
    // itself without a config, after a user stop, or when the VPN consent is gone.
    @Test
    public void keepAliveDecisions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo info = new JobInfo.Builder(KEEP_ALIVE_JOB, new ComponentName(app, VpnKeepAliveJob.class)).setPeriodic(900000L).build();
        ShadowVpnService.setPrepareResult(null);
        VpnKeepAliveJob job = Robolectric.buildService(VpnKeepAliveJob.class).create().get();

        scheduler.schedule(info);
        job.onStartJob(null); // no config kept
        assertNull(scheduler.getPendingJob(KEEP_ALIVE_JOB));
        assertNull(shadowOf(app).getNextStartedService());

        sticky().getParentFile().mkdirs();
        Files.write(sticky().toPath(), new byte[]{1});
        scheduler.schedule(info);
        job.onStartJob(null);
        assertEquals("st.nexoro.vpn.RESTORE", shadowOf(app).getNextStartedService().getAction());
        assertNotNull(scheduler.getPendingJob(KEEP_ALIVE_JOB));

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE")); // consent gone
        job.onStartJob(null);
        assertNull(scheduler.getPendingJob(KEEP_ALIVE_JOB));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        scheduler.schedule(info);
        app.getSharedPreferences("nexoro_vpn_state", 0).edit().putBoolean("user_stopped", true).commit();
        job.onStartJob(null);
        assertNull(scheduler.getPendingJob(KEEP_ALIVE_JOB));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // The health loop: the VPN interface's descriptor goes bad under the core, three failed status ticks hand
    // over to recovery, which stops the owner and brings it back on a new tunnel; at most two recoveries, so the third
    // loss ends in an error, and the service stops itself.
    @Test
    public void healthLoopRecoversTheTunnel() throws Exception {
        Host host = connectedAndKept(); // recovery reads the sticky config
        host.call("nexoro/vpn/events", "listen", null);
        for (int lost = 1; lost <= 2; lost++) {
            int tunnels = Device.Tunnel.KEPT.size();
            Device.tunLost();
            host.await(() -> Device.Tunnel.KEPT.size() > tunnels);
            host.awaitStatus("connected");
            assertEquals(tunnels + 1, Device.Tunnel.KEPT.size());
        }
        host.received.clear();
        Device.tunLost();
        host.awaitStatus("disconnected");
        assertTrue(VpnConnectTest.statuses(host).contains("error"));
    }
}
