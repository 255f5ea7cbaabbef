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
import java.nio.file.Files;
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
    /**
     * The device's part: establish() hands over one real descriptor above 2 (a scratch file the core reads to its end)
     * and prints the apps the builder was given to leave out; as on a device, an app that isn't installed is refused.
     */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        static final java.util.List<RandomAccessFile> KEPT = new java.util.ArrayList<>();
        static File last; // the last tunnel's file, where `packets` writes
        static java.util.List<String> established; // the apps left out of the last tunnel
        private final java.util.List<String> disallowed = new java.util.ArrayList<>();

        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String name) throws android.content.pm.PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
            disallowed.add(name);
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
            established = disallowed;
            System.out.println("<< tunnel established, disallowed apps " + disallowed);
            last = File.createTempFile("tun", null);
            last.deleteOnExit();
            RandomAccessFile open = new RandomAccessFile(last, "rw");
            KEPT.add(open); // the core owns and closes the fd; the file object must never close it again
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            int fd = field.getInt(open.getFD());
            return new ParcelFileDescriptor(open.getFD()) {
                @Override
                public int detachFd() { // the platform's takes the number through Android's own FileDescriptor members
                    return fd;
                }

                @Override
                protected void finalize() { // detached: the core owns the descriptor, nothing is left to close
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

    /**
     * The device's part: the default network (netId 100 on interface "lo", from networkUp until networkLost) is the
     * active one, with its capabilities and link properties; a callback registered while it is up hears of it at once.
     */
    @Implements(ConnectivityManager.class)
    public static class Net extends org.robolectric.shadows.ShadowConnectivityManager {
        static Network up;
        static NetworkCapabilities caps;
        static LinkProperties link;

        @Implementation
        protected Network getActiveNetwork() {
            return up;
        }

        @Implementation
        protected NetworkCapabilities getNetworkCapabilities(Network network) {
            return up != null && up.equals(network) ? caps : super.getNetworkCapabilities(network);
        }

        @Implementation
        protected LinkProperties getLinkProperties(Network network) {
            return up != null && up.equals(network) ? link : super.getLinkProperties(network);
        }

        @Implementation
        protected void registerNetworkCallback(android.net.NetworkRequest request, ConnectivityManager.NetworkCallback callback,
                android.os.Handler handler) {
            super.registerNetworkCallback(request, callback, handler);
            if (up != null && request.canBeSatisfiedBy(caps)) announce(callback, handler);
        }

        @Implementation
        protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, android.os.Handler handler) {
            super.registerDefaultNetworkCallback(callback, handler);
            if (up != null) announce(callback, handler);
        }

        private static void announce(ConnectivityManager.NetworkCallback callback, android.os.Handler handler) {
            Network network = up;
            (handler != null ? handler : new android.os.Handler(android.os.Looper.getMainLooper())).post(() -> {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, caps);
                callback.onLinkPropertiesChanged(network, link);
            });
        }
    }

    /** The device's part: the default network comes up on interface "lo". */
    static void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Net.up = ShadowNetwork.newInstance(100);
        Net.caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(Net.caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(Net.caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(Net.caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Net.link = new LinkProperties();
        Net.link.setInterfaceName("lo");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(Net.up);
            callback.onCapabilitiesChanged(Net.up, Net.caps);
            callback.onLinkPropertiesChanged(Net.up, Net.link);
        }
    }

    /** The device's part: the default network (from networkUp) is lost. */
    static void networkLost() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Net.up = null;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(100));
        }
    }

    /** The device's part: a launchable app (a launcher activity, a label and a plain solid icon) is installed. */
    static void installApp(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER), launcher);
        pm.setApplicationIcon(packageName, new android.graphics.drawable.ColorDrawable(0xff2e7d32));
    }

    /**
     * The device's part: apps send COUNT IPv4 packets of SIZE bytes (protocol 6 or 17, to ADDRESS:PORT) into the last
     * tunnel, written behind what the core has read.
     */
    static void packets(int count, int size, int protocol, java.net.InetAddress to, int port) throws Exception {
        java.nio.ByteBuffer packet = java.nio.ByteBuffer.allocate(size);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) size).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(new byte[]{(byte) 172, 31, (byte) 255, 1}).put(to.getAddress()).putShort((short) 40000).putShort((short) port);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(Tunnel.last, true)) {
            for (int i = 0; i < count; i++) out.write(packet.array());
        }
    }

    /** The device's part: the AndroidKeyStore provider (secret keys kept by alias for the JVM's life, never exported to a file). */
    public static final class Keys extends java.security.Provider {
        static final Map<String, java.security.Key> KEPT = new java.util.concurrent.ConcurrentHashMap<>();

        Keys() {
            super("AndroidKeyStore", "1.0", "device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        static void install() {
            if (java.security.Security.getProvider("AndroidKeyStore") == null) {
                java.security.Security.addProvider(new Keys());
            }
        }

        public static final class Generator extends javax.crypto.KeyGeneratorSpi {
            private android.security.keystore.KeyGenParameterSpec spec;

            @Override
            protected void engineInit(java.security.SecureRandom random) {
                throw new IllegalStateException("a KeyGenParameterSpec is required");
            }

            @Override
            protected void engineInit(java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random) {
                spec = (android.security.keystore.KeyGenParameterSpec) params;
            }

            @Override
            protected void engineInit(int keySize, java.security.SecureRandom random) {
                engineInit(random);
            }

            @Override
            protected javax.crypto.SecretKey engineGenerateKey() {
                byte[] bytes = new byte[spec.getKeySize() / 8];
                new java.security.SecureRandom().nextBytes(bytes);
                javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(bytes, "AES");
                KEPT.put(spec.getKeystoreAlias(), key);
                return key;
            }
        }

        public static final class Store extends java.security.KeyStoreSpi {
            @Override
            public java.security.Key engineGetKey(String alias, char[] password) {
                return KEPT.get(alias);
            }

            @Override
            public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public java.security.cert.Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public java.util.Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) {
                KEPT.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEPT.remove(alias);
            }

            @Override
            public java.util.Enumeration<String> engineAliases() {
                return java.util.Collections.enumeration(KEPT.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEPT.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEPT.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEPT.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(java.io.OutputStream stream, char[] password) {
            }

            @Override
            public void engineLoad(java.io.InputStream stream, char[] password) {
            }
        }
    }

    /**
     * The device's part: the platform maps an APK into memory to check its v2 signature digests, through a buffer
     * class the JVM doesn't have; here the same bytes are read from the file instead.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ApkRead {
        @RealObject
        Object source;

        @Implementation
        protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws Exception {
            java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(size);
            java.nio.channels.FileChannel file = new java.io.FileInputStream((FileDescriptor) field("mFd")).getChannel();
            long start = (Long) field("mFilePosition") + offset;
            while (bytes.hasRemaining() && file.read(bytes, start + bytes.position()) >= 0) {
            }
            java.lang.reflect.Method consume = digester.getClass().getMethod("consume", java.nio.ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes.flip());
        }

        private Object field(String name) throws Exception {
            Field field = source.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(source);
        }
    }

    /**
     * The system's part of a committed install session: its answer to the status intent the app gave (Robolectric's
     * installer sends that intent without one), STATUS_SUCCESS, or STATUS_PENDING_USER_ACTION with the confirm
     * screen when {@link #status} says so.
     */
    @Implements(android.content.pm.PackageInstaller.Session.class)
    public static class Install extends org.robolectric.shadows.ShadowPackageInstaller.ShadowSession {
        public static int status = android.content.pm.PackageInstaller.STATUS_SUCCESS;
        public static int commits;

        @Implementation
        protected void commit(android.content.IntentSender receiver) {
            commits++;
            android.content.Intent answer = new android.content.Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, status);
            if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                answer.putExtra(android.content.Intent.EXTRA_INTENT, new android.content.Intent("android.content.pm.action.CONFIRM_INSTALL"));
            }
            try {
                receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null);
            } catch (android.content.IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }

        @org.robolectric.annotation.Resetter
        public static void reset() {
            status = android.content.pm.PackageInstaller.STATUS_SUCCESS;
            commits = 0;
        }
    }

    /** Robolectric's SigningInfo answers only what a test set on it: one the platform makes from an APK's signing details answers from them. */
    @Implements(android.content.pm.SigningInfo.class)
    public static class Signers extends org.robolectric.shadows.ShadowSigningInfo {
        @Implementation
        protected void __constructor__(android.content.pm.SigningDetails details) {
            setSignatures(details.getSignatures());
            setPastSigningCertificates(details.getPastSigningCertificates());
        }
    }

    /** The device's part: the system sends a tile's API 34+ PendingIntent (Robolectric's TileService drops it). */
    @Implements(android.service.quicksettings.TileService.class)
    public static class Collapse extends org.robolectric.shadows.ShadowTileService {
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(android.app.PendingIntent pending) throws Exception {
            pending.send();
        }
    }

    /** The device's part: Android refuses the app's next foreground service start (a start from the background, API 31+). */
    @Implements(className = "android.app.ContextImpl")
    public static class Refuse extends org.robolectric.shadows.ShadowContextImpl {
        static boolean next;

        @Implementation
        protected android.content.ComponentName startForegroundService(android.content.Intent service) {
            if (!next) return super.startForegroundService(service);
            next = false;
            throw new android.app.ForegroundServiceStartNotAllowedException("startForegroundService() not allowed from the background");
        }
    }

    /**
     * The device's part: the VPN interface goes away under the core. The last tunnel's descriptor goes bad in place:
     * /dev/null is put on its number (dup2, through the JDK's own dispatcher), so it reads as ended and its number
     * stays taken until the core closes it.
     */
    static void tunLost() throws Exception {
        RandomAccessFile last = Tunnel.KEPT.get(Tunnel.KEPT.size() - 1);
        FileDescriptor tun = last.getFD();
        Field fd = FileDescriptor.class.getDeclaredField("fd"), path = RandomAccessFile.class.getDeclaredField("path");
        fd.setAccessible(true);
        path.setAccessible(true);
        // Only a tunnel still open: once the core closed it, its number may be another file's.
        java.nio.file.Path open = java.nio.file.Paths.get("/proc/self/fd/" + fd.getInt(tun));
        if (!Files.isSymbolicLink(open) || !Files.readSymbolicLink(open).toString().equals(new File((String) path.get(last)).getCanonicalPath())) return;
        try (java.io.FileInputStream nul = new java.io.FileInputStream("/dev/null")) {
            for (Class<?> c = Class.forName("sun.nio.ch.FileDispatcherImpl"); ; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Method dup2 = c.getDeclaredMethod("dup0", FileDescriptor.class, FileDescriptor.class);
                    dup2.setAccessible(true);
                    dup2.invoke(null, nul.getFD(), tun);
                    return;
                } catch (NoSuchMethodException e) {
                    if (c.getSuperclass() == Object.class) throw e;
                }
            }
        }
    }
}
