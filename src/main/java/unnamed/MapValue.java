package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The entries of a CBOR map, held in canonical key order and not modifiable.
 */
public final class MapValue extends AbstractMap {
    public final SortedMap map;

    public MapValue(Map entries) {
        this.map = Collections.unmodifiableSortedMap(new TreeMap(entries));
    }

    @Override
    public final Set entrySet() {
        return map.entrySet();
    }
}
