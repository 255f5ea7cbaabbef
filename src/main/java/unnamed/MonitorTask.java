package unnamed;

import android.net.Network;

import kotlin.Unit;

/** Runs when the monitor's request releases a network: kind 2 forgets everything known about it. */
public final class MonitorTask implements Action {
    public final NetworkRouteMonitor monitor;
    public final Network network;
    public final byte kind;

    public MonitorTask(NetworkRouteMonitor monitor, Network network, byte kind) {
        this.monitor = monitor;
        this.network = network;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        monitor.forgetNetwork(network);
        return Unit.INSTANCE;
    }
}
