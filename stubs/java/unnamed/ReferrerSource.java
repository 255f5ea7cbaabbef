// Stand-in for Google Play's Install Referrer client (com.android.installreferrer), which talks to
// the Play Store app. This host has no Play Store, so the connection ends the way the real client
// ends on such a device: setup finishes with FEATURE_NOT_SUPPORTED, and no referrer is available.
package unnamed;

/** The install referrer service the app's ReferrerQuery connects to. */
public final class ReferrerSource {
    /** Response codes of the real client (InstallReferrerClient.InstallReferrerResponse). */
    public static final int OK = 0;
    public static final int SERVICE_UNAVAILABLE = 1;
    public static final int FEATURE_NOT_SUPPORTED = 2;
    public static final int DEVELOPER_ERROR = 3;
    public static final int PERMISSION_ERROR = 4;

    public static final ReferrerSource DEFAULT = new ReferrerSource();

    /** Callbacks of a connection (InstallReferrerStateListener). */
    public interface Listener {
        void onSetupFinished(int responseCode);

        void onServiceDisconnected();
    }

    /** The referrer answer of a connected client (ReferrerDetails). */
    public static final class Details {
        public final String installReferrer;
        public final long clickSeconds;

        public Details(String installReferrer, long clickSeconds) {
            this.installReferrer = installReferrer;
            this.clickSeconds = clickSeconds;
        }
    }

    private ReferrerSource() {
    }

    public void startConnection(Listener listener) {
        listener.onSetupFinished(FEATURE_NOT_SUPPORTED);
    }

    /** Only valid after setup finished with OK, which this host never reports. */
    public Details getInstallReferrer() {
        throw new IllegalStateException("Install referrer service is not connected");
    }

    public void endConnection() {
    }
}
