package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Puts the interface names of a route (the chosen one first, then its fallbacks) into the
 * monitor's inventory and returns the snapshot that VersionedList.restore can roll back.
 */
public final class InventoryFactory implements Action {
    public final NetworkRouteMonitor monitor;
    public final PhysicalRoute route;
    public final byte kind;

    public InventoryFactory(NetworkRouteMonitor monitor, PhysicalRoute route, byte kind) {
        this.monitor = monitor;
        this.route = route;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        List names;
        if (route == null) {
            names = CollectionsKt.emptyList();
        } else {
            ArrayList<String> list = new ArrayList<>();
            list.add(route.snapshot.interfaceName);
            for (InterfaceSnapshot fallback : route.fallbacks) {
                if (!list.contains(fallback.interfaceName)) {
                    list.add(fallback.interfaceName);
                }
            }
            names = list;
        }
        VersionedList inventory = monitor.inventory;
        synchronized (inventory) {
            List previous = inventory.items;
            inventory.update(new InventorySnapshot(inventory.version, names, previous));
            return new InventorySnapshot(inventory.version, names, previous);
        }
    }
}
