/*
 * Reads the map's parallel keys and values lists by position and stops at map.length; lastIndex
 * remembers the position next returned, so remove can delete that entry.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a BuilderMap in insertion order: kind 2 yields the values, any other kind the keys. */
public final class MapValueIterator implements Iterator {
    public final BuilderMap map;
    public final byte kind;
    public int index;
    public int lastIndex = -1;

    public MapValueIterator(BuilderMap map, byte kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.map.length;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.lastIndex = this.index++;
        return (this.kind == 2 ? this.map.values : this.map.keys).get(this.lastIndex);
    }

    @Override
    public void remove() {
        if (this.lastIndex < 0) {
            throw new IllegalStateException();
        }
        this.map.removeValueAt(this.lastIndex);
        // Steps index back to the removed slot: if next returned slot 3, the following next reads
        // slot 3 again; resetting lastIndex makes a second remove throw until next is called.
        this.index = this.lastIndex;
        this.lastIndex = -1;
    }
}
