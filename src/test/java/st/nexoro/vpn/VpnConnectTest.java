package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnConnectTest.Tunnel.class, VpnConnectTest.Protect.class, VpnConnectTest.Dup.class})
public class VpnConnectTest {
    /** The device's part: establish() hands over a real descriptor above 2 (a scratch file the core reads to its end). */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        static final java.util.List<RandomAccessFile> KEPT = new java.util.ArrayList<>();

        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String name) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(java.net.InetAddress address, int prefix) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder excludeRoute(android.net.IpPrefix prefix) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File file = File.createTempFile("tun", null);
            file.deleteOnExit();
            RandomAccessFile open = new RandomAccessFile(file, "rw");
            KEPT.add(open); // the core owns and closes the fd; the file object must never close it again
            FileDescriptor descriptor = open.getFD();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            int fd = field.getInt(descriptor);
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
                @Override
                public int detachFd() {
                    return fd;
                }
            };
        }
    }

    /** The device's part: protect() lets the core's sockets out of the tunnel. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            return true;
        }

        @Implementation
        protected boolean setUnderlyingNetworks(Network[] networks) {
            return true;
        }
    }

    /** ParcelFileDescriptor.fromFd(int) (a dup of the core's socket for Network.bindSocket) has no Robolectric shadow. */
    @Implements(ParcelFileDescriptor.class)
    public static class Dup extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor fromFd(int fd) throws java.io.IOException {
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    static Map<String, Object> startArgs(byte[] config) {
        Map<String, Object> args = new HashMap<>();
        args.put("nativeCoreConfig", config);
        args.put("nativeCorePolicy", new byte[0]);
        args.put("nativeCoreRouteTag", "main");
        return args;
    }

    /** The device's part: the default network becomes available on interface "lo". */
    static void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
            callback.onLinkPropertiesChanged(network, link);
        }
    }

    private static final byte[] CONFIG = {'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3};

    private static java.util.List<Object> statuses(Host host) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (Object[] event : host.received) {
            if (event[2] instanceof Map && "status".equals(((Map<?, ?>) event[2]).get("type"))) {
                out.add(((Map<?, ?>) event[2]).get("status"));
            }
        }
        return out;
    }

    // Job 2: start with a config ticket reaches connected through the native core; stop reaches disconnected.
    // The notification permission is asked on the first start only.
    @Test
    public void connectsAndDisconnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        MainActivity activity = host.start();
        host.call("nexoro/vpn/events", "listen", null);
        ShadowActivity.PermissionsRequest asked = null;
        for (int round = 0; round < 2; round++) {
            host.received.clear();
            Host.Reply start = host.call("nexoro/vpn", "start", startArgs(CONFIG));
            if (round == 0) {
                asked = shadowOf(activity).getLastRequestedPermission();
                assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
            }
            networkUp();
            host.settle();
            assertTrue(start.answered);
            assertEquals(null, start.code);
            assertEquals("connected", ((Map<?, ?>) host.call("nexoro/vpn", "status", null).value).get("status"));
            assertTrue(host.call("nexoro/vpn", "stop", null).answered);
            assertEquals(java.util.Arrays.asList("connecting", "connected", "stopping", "disconnected"), statuses(host));
        }
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    // The start's refusals: a config the core can't run, VPN consent refused; and a stop while stopped.
    @Test
    public void refusedStarts() throws Exception {
        Host host = new Host();
        host.print = false;
        MainActivity activity = host.start();
        Host.Reply bad = host.call("nexoro/vpn", "start", startArgs(new byte[]{'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 6}));
        assertEquals("VPN_CONFIG_REJECTED", bad.code);
        assertEquals("unsupported_config", ((Map<?, ?>) bad.details).get("reason"));
        ShadowVpnService.setPrepareResult(new android.content.Intent("android.net.vpn.PREPARE"));
        Host.Reply refused = host.call("nexoro/vpn", "start", startArgs(CONFIG));
        android.content.Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals("VPN_PERMISSION_DENIED", refused.code);
        Host.Reply stop = host.call("nexoro/vpn", "stop", null);
        assertTrue(stop.answered);
        assertEquals(null, stop.code);
        assertEquals("disconnected", ((Map<?, ?>) host.call("nexoro/vpn", "status", null).value).get("status"));
    }
}
