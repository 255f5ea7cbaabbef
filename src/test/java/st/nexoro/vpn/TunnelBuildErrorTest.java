package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

// In a class of its own: the failed start leaves the process-wide service state that other tests would inherit.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunnelBuildErrorTest.BrokenTunnel.class, Device.Protect.class, Device.Dup.class})
public class TunnelBuildErrorTest {
    /** A device whose tunnel build fails with an Error rather than an Exception. */
    @Implements(VpnService.Builder.class)
    public static class BrokenTunnel extends Device.Tunnel {
        @Implementation
        protected ParcelFileDescriptor establish() {
            throw new LinkageError("tunnel build failed");
        }
    }

    // A start whose tunnel build throws an Error is reported as an error and given back, not left connecting.
    @Test
    public void errorInTunnelBuild() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        host.start();
        host.call("nexoro/vpn/events", "listen", null);
        Host.Reply start = host.call("nexoro/vpn", "start", VpnConnectTest.startArgs(VpnConnectTest.CONFIG));
        Device.networkUp();
        host.settle();
        assertTrue(VpnConnectTest.statuses(host).contains("error"));
        assertEquals("VPN_START_FAILED", start.code);
        assertFalse("connecting".equals(((Map<?, ?>) host.call("nexoro/vpn", "status", null).value).get("status")));
    }
}
