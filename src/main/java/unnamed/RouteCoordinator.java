package unnamed;

import android.net.Network;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Routing state the socket bridge publishes to the platform. Every field is read and written
 * under this object's monitor.
 */
public final class RouteCoordinator {
    public final RouteHook applyNetworks;
    /** The newest snapshot published. */
    public RouteSnapshot latest;
    /** The epoch being applied while the platform call runs. */
    public AndroidRustSocketEpoch pending;
    /** The network the platform was last told about, with its authority. */
    public PhysicalNetwork current;
    public boolean networkActive;
    public boolean offline;
    /** Highest reload epoch retired; snapshots of a retired owner are refused. */
    public long retiredEpoch;

    public RouteCoordinator(RouteHook applyNetworks) {
        this.applyNetworks = applyNetworks;
    }

    /**
     * Publishes a snapshot. A retired or older epoch gives CONFLICT, the snapshot already applied
     * gives UNCHANGED, otherwise it is applied.
     */
    public synchronized PublishResult publish(RouteSnapshot snapshot) {
        AndroidRustSocketEpoch epoch = snapshot.epoch;
        if (pending != null || epoch.id <= retiredEpoch) {
            return PublishResult.CONFLICT;
        }
        RouteSnapshot previous = latest;
        if (previous != null) {
            AndroidRustSocketEpoch before = previous.epoch;
            if (epoch.id < before.id || (epoch.id == before.id && epoch.generation < before.generation)) {
                return PublishResult.CONFLICT;
            }
            boolean online = snapshot instanceof PhysicalNetwork;
            if (previous.equals(snapshot) && (online ? networkActive && current == previous : offline)) {
                return PublishResult.UNCHANGED;
            }
        }
        latest = snapshot;
        return apply(snapshot);
    }

    /**
     * Tells the platform about the snapshot's network, or that there is none. A refused or failed
     * platform call clears the active network and gives PLATFORM_FAILED.
     */
    public synchronized PublishResult apply(RouteSnapshot snapshot) {
        PhysicalNetwork physical = snapshot instanceof PhysicalNetwork ? (PhysicalNetwork) snapshot : null;
        List<Network> networks = physical != null ? Collections.singletonList(physical.network) : Collections.emptyList();
        boolean applied = false;
        pending = snapshot.epoch;
        try {
            applied = (Boolean) applyNetworks.invoke(networks);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception ignored) {
        } finally {
            pending = null;
        }
        if (!applied) {
            current = null;
            networkActive = false;
            return PublishResult.PLATFORM_FAILED;
        }
        current = physical;
        networkActive = physical != null;
        offline = physical == null;
        return physical != null ? PublishResult.APPLIED_ONLINE : PublishResult.APPLIED_OFFLINE;
    }
}
