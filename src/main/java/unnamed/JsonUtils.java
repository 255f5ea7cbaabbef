package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Kotlin's map builders for the maps the channels send (each entry a CacheKey pair), handing on
 * to kotlin.collections.MapsKt.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** A capacity for a hash map that holds expectedSize entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    /** An insertion-ordered map of the pairs; a later pair with the same key wins. */
    public static Map mapOf(CacheKey... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        putAll(map, pairs);
        return map;
    }

    public static Map mapOfPairs(CacheKey[] pairs) {
        return mapOf(pairs);
    }

    public static Map encode(CacheKey... pairs) {
        return mapOf(pairs);
    }

    public static Map toMap(Iterable pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Object pair : pairs) {
            map.put(((CacheKey) pair).first, ((CacheKey) pair).second);
        }
        return map;
    }

    public static void putAll(Map map, CacheKey[] pairs) {
        for (CacheKey pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }

    /** A map to fill and then seal, as Kotlin's buildMap does. */
    public static Map createMap() {
        return MapsKt.createMapBuilder();
    }

    public static Map seal(Map builder) {
        return MapsKt.build(builder);
    }
}
