/*
 * A LinkedHashMap that can be frozen: every mutating override calls checkMutable first and refuses
 * the change once mutable is false. EMPTY is a shared frozen instance, and mutableCopy gives an
 * editable copy. Only the no-argument constructor sets mutable to true, so maps built from another
 * map start frozen. equals and hashCode compare byte-array values by content, and hashCode hashes
 * byte-array keys by content as well.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FrozenMap extends LinkedHashMap {
    public static final FrozenMap EMPTY;
    public boolean mutable;

    static {
        FrozenMap frozenMap = new FrozenMap();
        EMPTY = frozenMap;
        // Freezing the shared empty map keeps any caller from adding entries to it.
        frozenMap.mutable = false;
    }

    public FrozenMap() {
        this.mutable = true;
    }

    public final void checkMutable() {
        if (!this.mutable) {
            ThrowHelper.throwUnsupported();
        }
    }

    public final FrozenMap mutableCopy() {
        // An empty source gets a fresh map instead of a copy.
        if (isEmpty()) {
            return new FrozenMap();
        }
        FrozenMap copy = new FrozenMap(this);
        copy.mutable = true;
        return copy;
    }

    @Override
    public final void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public final Set entrySet() {
        if (!isEmpty()) {
            return super.entrySet();
        }
        // When the map is empty, this shared immutable set is returned instead of the live entry
        // view.
        return Collections.EMPTY_SET;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Map)) {
            return false;
        }
        Map map = (Map) obj;
        if (this == map) {
            return true;
        }
        if (size() != map.size()) {
            return false;
        }
        for (Map.Entry entry : (Set<Map.Entry>) entrySet()) {
            if (!map.containsKey(entry.getKey())) {
                return false;
            }
            Object value = entry.getValue();
            Object other = map.get(entry.getKey());
            // Arrays are compared by content, so two maps holding equal byte arrays under the same
            // key are equal.
            if ((value instanceof byte[]) && (other instanceof byte[])) {
                if (!Arrays.equals((byte[]) value, (byte[]) other)) {
                    return false;
                }
            } else if (!value.equals(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        for (Map.Entry entry : (Set<Map.Entry>) entrySet()) {
            Object key = entry.getKey();
            int valueHash = 1;
            int keyHash;
            // The array hash starts from the length and multiplies by 31 for each byte. Example:
            // key {2} gives 1*31+2 = 33; an empty key hashes to 0, which is replaced by 1.
            if (key instanceof byte[]) {
                byte[] keyBytes = (byte[]) key;
                int length = keyBytes.length;
                keyHash = length;
                for (int i = 0; i < length; i++) {
                    keyHash = (keyHash * 31) + keyBytes[i];
                }
                if (keyHash == 0) {
                    keyHash = 1;
                }
            } else {
                keyHash = key.hashCode();
            }
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                byte[] valueBytes = (byte[]) value;
                int length = valueBytes.length;
                int bytesHash = length;
                for (int i = 0; i < length; i++) {
                    bytesHash = (bytesHash * 31) + valueBytes[i];
                }
                // A zero array hash leaves valueHash at its initial 1.
                if (bytesHash != 0) {
                    valueHash = bytesHash;
                }
            } else {
                valueHash = value.hashCode();
            }
            // Adding each entry's key XOR value keeps the total independent of iteration order.
            hash += keyHash ^ valueHash;
        }
        return hash;
    }

    @Override
    public final Object put(Object key, Object value) {
        checkMutable();
        // Calling getClass on the key and the value makes a null key or value fail with
        // NullPointerException before anything is stored.
        key.getClass();
        value.getClass();
        return super.put(key, value);
    }

    @Override
    public final void putAll(Map map) {
        checkMutable();
        // Every key and value is checked for null before any entry is copied, so a rejected map
        // leaves this map unchanged.
        for (Object key : map.keySet()) {
            key.getClass();
            map.get(key).getClass();
        }
        super.putAll(map);
    }

    @Override
    public final Object remove(Object key) {
        checkMutable();
        return super.remove(key);
    }

    public FrozenMap(Map map) {
        // This constructor leaves mutable at its default false.
        super(map);
    }
}
