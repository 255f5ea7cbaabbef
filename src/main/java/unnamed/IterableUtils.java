/*
 * Appends every element of an iterable to an array list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class IterableUtils extends CollectionHelpers {
    public static void appendAll(ArrayList arrayList, Iterable elements) {
        // A Collection goes through one addAll call; any other iterable is walked element by
        // element in iteration order.
        if (elements instanceof Collection) {
            arrayList.addAll((Collection) elements);
            return;
        }
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
    }
}
