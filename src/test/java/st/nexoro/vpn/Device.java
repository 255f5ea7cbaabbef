package st.nexoro.vpn;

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

/**
 * The device's part that Robolectric lacks, for the launcher and the tests: the VPN interface (a real descriptor),
 * socket protection, and the default network coming up.
 */
public final class Device {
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

}
