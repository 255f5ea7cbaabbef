/*
 * Live view of a BuilderMap's values: reads, clear and size go straight to the map, iteration uses
 * a MapValueIterator, and removals delete the matching entry from the map; adding is not
 * supported.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class MapValues extends AbstractCollection implements Collection, kotlin.jvm.internal.markers.KMappedMarker {
    public final BuilderMap map;

    public MapValues(BuilderMap map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        map.clear();
    }

    @Override
    public final boolean contains(Object element) {
        return map.containsValue(element);
    }

    @Override
    public final boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new MapValueIterator(map, (byte) 2);
    }

    @Override
    public final boolean remove(Object element) {
        // Mutability is checked before the lookup, so the check applies even when the value is
        // absent.
        map.checkMutable();
        int index = map.indexOfValue(element);
        if (index < 0) {
            return false;
        }
        // Removes the entry at the index that indexOfValue found; a negative index means no entry
        // holds the value.
        map.removeValueAt(index);
        return true;
    }

    @Override
    public final boolean removeAll(Collection elements) {
        map.checkMutable();
        // AbstractCollection's removeAll and retainAll walk the iterator and remove through it.
        return super.removeAll(elements);
    }

    @Override
    public final boolean retainAll(Collection elements) {
        map.checkMutable();
        return super.retainAll(elements);
    }

    @Override
    public final int size() {
        return map.length;
    }
}
