/*
 * Wraps a mutable map of preference keys to values that can be frozen, after which writes are
 * refused. Reads and snapshots return copies of byte arrays, so callers cannot change the stored
 * bytes. Writes store byte arrays as copies and sets as unmodifiable wrappers, and a null write
 * removes the key. Equality and hashing compare values by content and treat byte arrays by their
 * bytes, so two maps holding equal arrays match.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PreferenceMap {
    public final LinkedHashMap preferencesMap;
    /**
     * Holds the frozen flag; b reads its value as an AtomicBoolean and refuses writes once it is
     * set.
     */
    public final SidecarState frozen;

    public PreferenceMap(LinkedHashMap map, boolean read) {
        this.preferencesMap = map;
        this.frozen = new SidecarState(read);
    }

    /**
     * Builds an unmodifiable snapshot in the same iteration order, with at least 16 initial
     * buckets and a fresh copy of every byte array, so later writes to this map do not show in it.
     */
    public final Map a() {
        Set<Map.Entry> entrySet = this.preferencesMap.entrySet();
        int capacity = JsonUtils.mapCapacity(CollectionHelpers.sizeOrDefault(entrySet));
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity >= 16 ? capacity : 16);
        for (Map.Entry entry : entrySet) {
            Object value = entry.getValue();
            CacheKey pair = value instanceof byte[] ? new CacheKey(entry.getKey(), Arrays.copyOf((byte[]) value, ((byte[]) value).length)) : new CacheKey(entry.getKey(), entry.getValue());
            linkedHashMap.put(pair.first, pair.second);
        }
        Map unmodifiableMap = Collections.unmodifiableMap(linkedHashMap);
        return unmodifiableMap;
    }

    /**
     * Guard run before each write in d; it returns quietly while the flag is clear and throws once
     * it is set.
     */
    public final void b() {
        if (!((AtomicBoolean) this.frozen.value).get()) {
            return;
        }
        ThrowHelper.throwIllegalStateMessage("Do mutate preferences once returned to DataStore.");
    }

    /**
     * Byte arrays come back as copies, so changing the result leaves the stored value alone; other
     * values are returned as stored.
     */
    public final Object c(NameKey preferencesKey) {
        Object obj = this.preferencesMap.get(preferencesKey);
        if (!(obj instanceof byte[])) {
            return obj;
        }
        byte[] bArr = (byte[]) obj;
        return Arrays.copyOf(bArr, bArr.length);
    }

    /**
     * A null value removes the key; sets are passed through ListUtils.toSet and wrapped
     * unmodifiable, and byte arrays are stored as copies.
     */
    public final void d(NameKey preferencesKey, Object obj) {
        b();
        if (obj == null) {
            b();
            this.preferencesMap.remove(preferencesKey);
            return;
        }
        Map map = this.preferencesMap;
        if (obj instanceof Set) {
            Set unmodifiableSet = Collections.unmodifiableSet(ListUtils.toSet((Set) obj));
            map.put(preferencesKey, unmodifiableSet);
            return;
        }
        if (!(obj instanceof byte[])) {
            map.put(preferencesKey, obj);
            return;
        }
        byte[] bArr = (byte[]) obj;
        map.put(preferencesKey, Arrays.copyOf(bArr, bArr.length));
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PreferenceMap)) {
            return false;
        }
        Map other = ((PreferenceMap) obj).preferencesMap;
        Map map = this.preferencesMap;
        if (other == map) {
            return true;
        }
        if (other.size() != map.size()) {
            return false;
        }
        for (Map.Entry entry : (Set<Map.Entry>) other.entrySet()) {
            Object ownValue = map.get(entry.getKey());
            // A missing key reads as null, and d never stores null, so this catches keys that the
            // other map has and this one lacks.
            if (ownValue == null) {
                return false;
            }
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                // byte arrays are compared by content
                if (!(ownValue instanceof byte[]) || !Arrays.equals((byte[]) value, (byte[]) ownValue)) {
                    return false;
                }
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(value, ownValue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // Sums value hashes only and ignores keys, so the result does not depend on order; byte
        // arrays use Arrays.hashCode to agree with equals.
        for (Map.Entry entry : (Set<Map.Entry>) this.preferencesMap.entrySet()) {
            Object value = entry.getValue();
            i += value instanceof byte[] ? Arrays.hashCode((byte[]) value) : value.hashCode();
        }
        return i;
    }

    @Override
    public final String toString() {
        // Formats each entry through ValueMapper kind 10 as an indented name = value line, inside
        // braces with one entry per line.
        return ListUtils.joinToString(this.preferencesMap.entrySet(), ",\n", "{\n", "\n}", new ValueMapper((byte) 10), 24);
    }

    public PreferenceMap(boolean read) {
        this(new LinkedHashMap(), read);
    }
}
