/*
 * Represents a CBOR map item whose nesting depth is computed once at construction and capped at 8,
 * rejecting deeper values with CborException. Ordering compares the CBOR major type first, then
 * the number of entries, then keys and values pairwise in MapValue's iteration order. Maps of
 * different types or sizes therefore never reach the entry walk. toString builds an indented
 * multi-line form by stringifying keys and values recursively.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CborMap extends CborItem {
    public final MapValue entries;
    public final int depth;

    public CborMap(MapValue entries) throws CborException {
        this.entries = entries;
        Iterator entryIterator = entries.entrySet().iterator();
        // Depth is one more than the deepest key or value, so an empty map gets depth 1. If the
        // deepest child reports 7, the map is 8 and is accepted; a child of 8 makes 9 and throws.
        int max = 0;
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            int keyNum = ((CborItem) entry.getKey()).getDepth();
            if (max < keyNum) {
                max = keyNum;
            }
            int valNum = ((CborItem) entry.getValue()).getDepth();
            if (max < valNum) {
                max = valNum;
            }
        }
        this.depth = max + 1;
        if (this.depth > 8) {
            throw new CborException("Exceeded cutoff limit for max depth of cbor value");
        }
    }

    // 0xA0 is the CBOR initial byte of a map
    @Override
    public final int majorType() {
        return CborItem.headerOf((byte) -96);
    }

    @Override
    public final int getDepth() {
        return this.depth;
    }

    @Override
    public final int compareTo(Object other) {
        int otherMajor = ((CborItem) other).majorType();
        int headerMajor = CborItem.headerOf((byte) -96);
        if (headerMajor != otherMajor) {
            return headerMajor - ((CborItem) other).majorType();
        }
        MapValue entries1 = this.entries;
        MapValue entries2 = ((CborMap) other).entries;
        // Sizes are settled here, which also guarantees that the paired iterators below run out at
        // the same time.
        if (entries1.map.size() != entries2.map.size()) {
            return entries1.map.size() - entries2.map.size();
        }
        Iterator iter1 = entries1.entrySet().iterator();
        Iterator iter2 = entries2.entrySet().iterator();
        while (iter1.hasNext() || iter2.hasNext()) {
            Map.Entry entry1 = (Map.Entry) iter1.next();
            Map.Entry entry2 = (Map.Entry) iter2.next();
            // The first differing key decides, and a value decides only when the keys tie; the
            // result depends on both maps iterating their entries in matching order.
            int keyCmp = ((CborItem) entry1.getKey()).compareTo((CborItem) entry2.getKey());
            if (keyCmp != 0) {
                return keyCmp;
            }
            int valCmp = ((CborItem) entry1.getValue()).compareTo((CborItem) entry2.getValue());
            if (valCmp != 0) {
                return valCmp;
            }
        }
        return 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        Class otherClass = other.getClass();
        Class myClass = CborMap.class;
        if (myClass != otherClass) return false;
        return this.entries.equals(((CborMap) other).entries);
    }

    @Override
    public final int hashCode() {
        // Mixes the map major-type header with the entries; equal maps have equal entries, so they
        // hash alike.
        return Arrays.hashCode(new Object[] { CborItem.headerOf((byte) -96), this.entries });
    }

    @Override
    public final String toString() {
        if (this.entries.isEmpty()) {
            return "{}";
        }
        LinkedHashMap entryMap = new LinkedHashMap();
        Iterator entryIterator = this.entries.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            // Each nested line is re-indented by two spaces, so child maps print one level deeper
            // inside this map's braces.
            String keyString = ((CborItem) entry.getKey()).toString().replace("\n", "\n  ");
            String valString = ((CborItem) entry.getValue()).toString().replace("\n", "\n  ");
            entryMap.put(keyString, valString);
        }
        EntryFormatter formatter = new EntryFormatter();
        StringBuilder sb = new StringBuilder("{\n  ");
        try {
            ValueJoiner.joinEntries(sb, entryMap.entrySet().iterator(), formatter);
            return sb.append("\n}").toString();
        } catch (IOException e) {
            // Appending to a StringBuilder does not actually raise IOException, so reaching this
            // catch would mean a broken invariant.
            throw new AssertionError((Object) e);
        }
    }
}
