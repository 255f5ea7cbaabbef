package unnamed;

import java.util.AbstractList;
import java.util.List;

/**
 * Size comes from elementCount, and remove(int) from removeAt, which takes the element out.
 */
public abstract class IndexedList extends AbstractList implements List, kotlin.jvm.internal.markers.KMappedMarker {
    public IndexedList() {
    }

    public abstract int elementCount();

    public abstract Object removeAt(int index);

    @Override
    public final Object remove(int i) {
        return removeAt(i);
    }

    @Override
    public final int size() {
        return elementCount();
    }

    public IndexedList(int i) {
    }
}
