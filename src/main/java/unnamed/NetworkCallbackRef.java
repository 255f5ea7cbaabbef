package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The monitor's default-network callback. The platform calls it on the monitor's handler thread;
 * each change is handed to the monitor under the request and gate generations it was started
 * with, so callbacks that arrive after stop() are dropped.
 */
public final class NetworkCallbackRef extends ConnectivityManager.NetworkCallback {
    public final NetworkRouteMonitor monitor;
    public final long requestGeneration;
    public final long admissionGeneration;
    public final ReducerQueue queue;

    public NetworkCallbackRef(NetworkRouteMonitor monitor, long requestGeneration, long admissionGeneration, ReducerQueue queue) {
        this.monitor = monitor;
        this.requestGeneration = requestGeneration;
        this.admissionGeneration = admissionGeneration;
        this.queue = queue;
    }

    @Override
    public void onAvailable(Network network) {
        synchronized (monitor.lock) {
            monitor.activeRequest.admit(requestGeneration, network, true);
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Only a non-VPN network with internet access can carry the tunnel.
        boolean eligible = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        int type = -1;
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH};
        for (int transport : transports) {
            if (capabilities.hasTransport(transport)) {
                type = transport;
                break;
            }
        }
        boolean expensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        monitor.scheduleUpdate(requestGeneration, admissionGeneration, new NetworkCallbackTask(
                new CallbackCapabilities(eligible, type, expensive), monitor, requestGeneration, network, queue, false));
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        ArrayList<String> addresses = new ArrayList<>();
        for (LinkAddress address : properties.getLinkAddresses()) {
            addresses.add(address.toString());
        }
        ArrayList<String> dnsServers = new ArrayList<>();
        for (InetAddress server : properties.getDnsServers()) {
            dnsServers.add(server.getHostAddress());
        }
        ArrayList<String> routes = new ArrayList<>();
        for (RouteInfo route : properties.getRoutes()) {
            routes.add(route.toString());
        }
        CallbackLinkProperties link = new CallbackLinkProperties(
                properties.getInterfaceName(), properties.getMtu(), addresses, dnsServers, routes);
        monitor.scheduleUpdate(requestGeneration, admissionGeneration,
                new NetworkCallbackTask(monitor, network, queue, requestGeneration, false, link));
    }

    @Override
    public void onLost(Network network) {
        // A lost network is handled as one that became ineligible: it is released and the route
        // is published again.
        monitor.scheduleUpdate(requestGeneration, admissionGeneration, new NetworkCallbackTask(
                new CallbackCapabilities(false, -1, false), monitor, requestGeneration, network, queue, false));
    }
}
