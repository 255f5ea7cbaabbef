/*
 * Entries order by key alone, so two entries with equal keys compare as 0 whatever their values;
 * equals and hashCode follow the Map.Entry contract over key and value, so an entry equals any
 * Map.Entry holding equal ones.
 */
package unnamed;

import java.util.Map;

/**
 * An entry kept in CompactSortedMap's sorted list; setValue goes through the map's mutability check.
 */
public final class MapEntry implements Map.Entry, Comparable {
    public final CompactSortedMap map;
    public final Comparable key;
    public Object value;

    public MapEntry(CompactSortedMap map, Comparable key, Object value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final Object setValue(Object newValue) {
        // The check runs before the value is replaced, so nothing is written if it fails.
        map.checkMutable();
        Object old = value;
        value = newValue;
        return old;
    }

    @Override
    public final int compareTo(Object other) {
        // Calls compareTo on this entry's key, so the key must be non-null here, even though
        // equals and hashCode accept null.
        return key.compareTo(((MapEntry) other).key);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Map.Entry)) return false;
        Map.Entry other = (Map.Entry) o;
        return SharedHelpers.equalsNullSafe(key, other.getKey()) && SharedHelpers.equalsNullSafe(value, other.getValue());
    }

    @Override
    public final int hashCode() {
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final String toString() {
        return key + "=" + value;
    }
}
