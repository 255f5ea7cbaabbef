/*
 * Sorted map that keeps its smallest keys, at most 16, in an ordered list searched by binary
 * search, and every larger key in a TreeMap overflow. An insert past position 16 goes straight to
 * the overflow. An insert into a full list pushes the list's last entry into the overflow.
 * Removing a listed entry pulls the smallest overflow entry back, so listed keys stay below
 * overflow keys. Writes pass checkMutable first.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class CompactSortedMap extends AbstractMap {

  public static final int RESERVED;
  public List entryList;
  public Map overflow;
  public boolean isImmutable;

  public volatile EntrySetView entrySetView;

  public Map overflowDescending;

  static {
    RESERVED = 0;
  }

  public static CompactSortedMap create() {
    CompactSortedMap map = new CompactSortedMap();
    map.entryList = Collections.EMPTY_LIST;
    map.overflowDescending = map.overflow = Collections.EMPTY_MAP;
    return map;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void clear() {
    checkMutable();

    if (!entryList.isEmpty()) {
      entryList.clear();
    }
    if (!overflow.isEmpty()) {
      overflow.clear();
    }
  }

  @Override
  public final boolean containsKey(Object key) {
    Comparable k = (Comparable) key;
    // A miss in the list still needs the overflow check, because keys past the sixteenth sit only
    // there. A key that is not Comparable fails the cast with ClassCastException.
    return findIndex(k) >= 0 || overflow.containsKey(k);
  }

  @Override
  public final Set entrySet() {
    if (entrySetView == null) {
      entrySetView = new EntrySetView(this, (byte) 1);
    }
    return entrySetView;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof CompactSortedMap)) {
      return super.equals(o);
    }

    CompactSortedMap other = (CompactSortedMap) o;

    int size = size();
    if (size != other.size()) {
      return false;
    }

    // With equal sizes but different list lengths the split between list and overflow differs, so
    // the entries are compared as sets. With equal lengths the ordered lists line up pair by pair,
    // and only the overflows remain to compare.
    int numArrayEntries = entryList.size();
    if (numArrayEntries != other.entryList.size()) {
      return ((AbstractSet) entrySet()).equals(other.entrySet());
    }

    for (int i = 0; i < numArrayEntries; i++) {
      if (!getArrayEntry(i).equals(other.getArrayEntry(i))) {
        return false;
      }
    }
    if (numArrayEntries != size) {
      return overflow.equals(other.overflow);
    }
    return true;
  }

  @Override
  public final Object get(Object key) {
    Comparable k = (Comparable) key;
    int index = findIndex(k);
    if (index >= 0) {
      return ((MapEntry) entryList.get(index)).value;
    }
    return overflow.get(k);
  }

  @Override
  public final int hashCode() {
    int h = 0;
    int listSize = entryList.size();
    for (int i = 0; i < listSize; i++) {
      h += ((MapEntry) entryList.get(i)).hashCode();
    }
    return overflow.size() > 0 ? overflow.hashCode() + h : h;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Object put(Object key, Object value) {
    return putEntry((Comparable) key, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Object remove(Object key) {
    checkMutable();
    Comparable k = (Comparable) key;
    int index = findIndex(k);
    if (index >= 0) {
      return removeArrayEntry(index);
    }
    if (overflow.isEmpty()) {
      return null;
    }
    return overflow.remove(k);
  }

  @Override
  public final int size() {
    return overflow.size() + entryList.size();
  }

  public final int findIndex(Comparable key) {
    int left = 0;
    int right = entryList.size() - 1;

    if (right >= 0) {
      // Checking the last entry first makes appends cheap. A key above it returns -(right + 2),
      // e.g. -4 with 3 entries, which callers decode as insertion point 3.
      int cmp = key.compareTo(((MapEntry) entryList.get(right)).key);
      if (cmp > 0) {
        return -(right + 2);
      } else if (cmp == 0) {
        return right;
      }
    }
    while (left <= right) {
      int mid = (left + right) / 2;
      int cmp = key.compareTo(((MapEntry) entryList.get(mid)).key);
      if (cmp < 0) {
        right = mid - 1;
      } else if (cmp > 0) {
        left = mid + 1;
      } else {
        return mid;
      }
    }
    // Not found: the insertion point is encoded as -(left + 1), so the result is negative exactly
    // when the key is absent from the list.
    return -(left + 1);
  }

  public final void checkMutable() {
    if (!isImmutable) {
      return;
    }
    ThrowHelper.throwUnsupported();
  }

  public final Map.Entry getArrayEntry(int index) {
    return (Map.Entry) entryList.get(index);
  }

  public final Set overflowEntrySet() {
    if (overflow.isEmpty()) {
      return Collections.EMPTY_SET;
    }
    return overflow.entrySet();
  }

  public final Object putEntry(Comparable key, Object value) {
    checkMutable();
    int index = findIndex(key);
    if (index >= 0) {
      return ((MapEntry) entryList.get(index)).setValue(value);
    }
    checkMutable();
    if (entryList.isEmpty() && !(entryList instanceof ArrayList)) {
      entryList = new ArrayList<>(16);
    }
    // Decoded insertion point. With 16 listed keys all smaller than key, index is -17 and the
    // point is 16, so the pair goes to the overflow.
    int insertionPoint = -(index + 1);
    if (insertionPoint >= 16) {
      return overflowMap().put(key, value);
    }
    // With a full list and a point inside it, the largest listed entry moves to the overflow
    // first. This keeps the list at 16 entries and every listed key below the overflow keys.
    if (entryList.size() == 16) {
      MapEntry lastEntryInArray = (MapEntry) entryList.remove(15);
      overflowMap().put(lastEntryInArray.key, lastEntryInArray.value);
    }

    entryList.add(insertionPoint, new MapEntry(this, key, value));
    return null;
  }

  public final Object removeArrayEntry(int index) {
    checkMutable();
    Object removed = ((MapEntry) entryList.remove(index)).value;

    // The smallest overflow key, which comes first in the TreeMap's order, refills the freed slot.
    // It is appended at the end because it exceeds every listed key.
    if (!overflow.isEmpty()) {
      Iterator it = overflowMap().entrySet().iterator();
      Map.Entry entry = (Map.Entry) it.next();
      entryList.add(new MapEntry(this, (Comparable) entry.getKey(), entry.getValue()));
      it.remove();
    }
    return removed;
  }

  @SuppressWarnings("unchecked")
  public final SortedMap overflowMap() {
    checkMutable();
    // Swaps the shared empty map for a TreeMap on first use and keeps overflowDescending as that
    // TreeMap's descending view.
    if (overflow.isEmpty() && !(overflow instanceof TreeMap)) {
      TreeMap map = new TreeMap<>();
      overflow = map;
      overflowDescending = map.descendingMap();
    }
    return (SortedMap) overflow;
  }
}
