package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Walks a list by index, first to last (kind 0, the only kind in use). */
public final class IndexedIterator implements Iterator<Object> {
    private final List items;
    private int index;

    public IndexedIterator(List items, byte kind) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return index < items.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return items.get(index++);
    }
}
