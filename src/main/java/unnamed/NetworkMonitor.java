package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import st.nexoro.vpn.MainActivity;

/**
 * The activity's network callback for one registration generation: each network that appears,
 * changes capabilities or is lost updates the tracker as usable or not, and the resulting update
 * is posted to the activity.
 */
public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final long generation;
    public final ConnectivityManager connectivityManager;

    public NetworkMonitor(MainActivity activity, long generation, ConnectivityManager connectivityManager) {
        this.activity = activity;
        this.generation = generation;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        // Capabilities may not have been reported yet, so they are asked for here.
        report(network, MainActivity.isUsableNetwork(connectivityManager.getNetworkCapabilities(network)));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        report(network, MainActivity.isUsableNetwork(capabilities));
    }

    @Override
    public void onLost(Network network) {
        report(network, false);
    }

    private void report(Network network, boolean usable) {
        activity.postStatusUpdate(activity.networkTracker.update(generation, network, usable));
    }
}
