package unnamed;

import java.util.List;

/** Interface names a route publication put into the inventory, at version, and what it replaced. */
public final class InventorySnapshot {
    public final long version;
    public final List items;
    public final List previous;

    public InventorySnapshot(long version, List items, List previous) {
        this.version = version;
        this.items = items;
        this.previous = previous;
    }
}
