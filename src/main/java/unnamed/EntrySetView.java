/*
 * Iteration walks the map's entryList by index, then lazily opens an iterator over the overflow
 * map. contains compares the stored value by identity or equals, and add, remove and clear go to
 * the map's put, remove and clear.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The live entry set of a CompactSortedMap in ascending key order: the sorted list first, then the
 * overflow. Changes write through to the map.
 */
public final class EntrySetView extends AbstractSet {
    public final CompactSortedMap map;
    /** 1: the ascending view (the only one the map makes). */
    public final byte kind;

    public EntrySetView(CompactSortedMap map, byte kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public final Iterator iterator() {
        return new Iterator() {
            // Index of the last entry returned from the list; -1 before the first call to next.
            private int pos = -1;
            private boolean nextCalledBeforeRemove;
            private Iterator overflowIterator;

            private Iterator overflow() {
                if (overflowIterator == null) overflowIterator = map.overflow.entrySet().iterator();
                return overflowIterator;
            }

            @Override
            public boolean hasNext() {
                // The emptiness check comes first so the overflow iterator is not created when it
                // is not needed.
                return pos + 1 < map.entryList.size() || (!map.overflow.isEmpty() && overflow().hasNext());
            }

            @Override
            public Object next() {
                nextCalledBeforeRemove = true;
                // pos keeps growing past the list end, which is how remove tells list entries from
                // overflow entries.
                if (++pos < map.entryList.size()) return map.entryList.get(pos);
                if (map.overflow.isEmpty()) throw new NoSuchElementException();
                return overflow().next();
            }

            @Override
            public void remove() {
                if (!nextCalledBeforeRemove) throw new IllegalStateException("remove() was called before next()");
                nextCalledBeforeRemove = false;
                map.checkMutable();
                if (pos < map.entryList.size()) {
                    // Decrementing pos makes the following next return whatever now sits at the
                    // removed index.
                    map.removeArrayEntry(pos--);
                    // The refill moved the smallest overflow entry into the list.
                    overflowIterator = null;
                } else {
                    overflow().remove();
                }
            }
        };
    }

    @Override
    public final int size() {
        return map.size();
    }

    @Override
    public final boolean contains(Object o) {
        // A non-entry argument throws ClassCastException.
        Map.Entry entry = (Map.Entry) o;
        Object existing = map.get(entry.getKey());
        Object value = entry.getValue();
        return existing == value || (existing != null && existing.equals(value));
    }

    @Override
    public final boolean add(Object o) {
        // An entry already present leaves the map unchanged and gives false; otherwise put
        // overwrites any value under that key.
        if (contains(o)) return false;
        Map.Entry entry = (Map.Entry) o;
        map.put(entry.getKey(), entry.getValue());
        return true;
    }

    @Override
    public final boolean remove(Object o) {
        // Removes only when both key and value match.
        if (!contains(o)) return false;
        map.remove(((Map.Entry) o).getKey());
        return true;
    }

    @Override
    public final void clear() {
        map.clear();
    }
}
