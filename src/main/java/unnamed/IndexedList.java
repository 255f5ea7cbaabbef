package unnamed;

import java.util.AbstractList;
import java.util.List;

/**
 * Size and element access come from elementCount and elementAt.
 */
public abstract class IndexedList extends AbstractList implements List, kotlin.jvm.internal.markers.KMappedMarker {
    public IndexedList() {
    }

    public abstract int elementCount();

    public abstract Object elementAt(int index);

    @Override
    public final Object remove(int i) {
        return elementAt(i);
    }

    @Override
    public final int size() {
        return elementCount();
    }

    public IndexedList(int i) {
    }
}
