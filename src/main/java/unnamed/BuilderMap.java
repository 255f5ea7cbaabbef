/*
 * Keeps keys and values in two ArrayLists that share one index per entry, with length counting the
 * entries. Every method that changes the map calls checkMutable first, so once readOnly is set any
 * change throws UnsupportedOperationException.
 */
package unnamed;

import java.util.ArrayList;

/** Insertion-ordered map kept as parallel key and value lists; once readOnly it refuses changes. */
public final class BuilderMap {
    public final ArrayList keys = new ArrayList();
    public final ArrayList values = new ArrayList();
    /**
     * isEmpty reads this counter rather than the list sizes, so every change to the lists must
     * update it in step.
     */
    public int length;
    public boolean readOnly;

    public void checkMutable() {
        if (this.readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    public void clear() {
        checkMutable();
        this.keys.clear();
        this.values.clear();
        this.length = 0;
    }

    public boolean containsValue(Object value) {
        return this.values.contains(value);
    }

    public boolean isEmpty() {
        return this.length == 0;
    }

    public int indexOfValue(Object value) {
        return this.values.indexOf(value);
    }

    public void removeValueAt(int index) {
        checkMutable();
        // An out-of-range index throws here, before values or length change, so the two lists stay
        // aligned.
        this.keys.remove(index);
        this.values.remove(index);
        this.length--;
    }
}
