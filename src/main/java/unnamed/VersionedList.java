package unnamed;

import java.util.List;

public final class VersionedList {
    public volatile List items;
    public long version;

    public final synchronized boolean isCurrent(InventorySnapshot inventorySnapshot) {
        return this.version == inventorySnapshot.version;
    }

    /**
     * Applies a snapshot only if it was taken at the current version, then bumps the version. A
     * stale snapshot is dropped.
     */
    public final synchronized void update(InventorySnapshot inventorySnapshot) {
        long j = this.version;
        if (j != inventorySnapshot.version) {
            return;
        }
        this.version = j + 1;
        this.items = inventorySnapshot.items;
    }

    /**
     * Rolls back a snapshot that update applied, if nothing changed the inventory since. The
     * version moves on, so the rolled-back snapshot is no longer current.
     */
    public final synchronized void restore(InventorySnapshot inventorySnapshot) {
        if (this.version == inventorySnapshot.version) {
            this.items = inventorySnapshot.previous;
            this.version++;
        }
    }
}
