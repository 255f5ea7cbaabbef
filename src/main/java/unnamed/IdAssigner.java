/*
 * Hands out stable long ids and caches them in weak maps, so an entry disappears once its key is
 * no longer referenced. New ids come from a static counter that counts down -1, -2, and so on.
 * idOf prefers an id already stored on the key. idOfRequest first tries a reflectively obtained
 * method and otherwise falls back to the counter.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class IdAssigner {

    public static final IdAssigner INSTANCE = new IdAssigner();

    public static final Provider reflectiveMethodCache = new Provider(new LazyInitializer((byte) 4));

    public static final WeakHashMap idsByKey = new WeakHashMap<>();

    public static final WeakHashMap idsByObject = new WeakHashMap<>();

    public static long nextId = -1L;

    public final synchronized long idOf(IdKey key) {
        // A nonzero cachedId wins and is recorded under the route state, so a later nextIdFor call
        // for that state returns the same id.
        long j = key.cachedId;
        if (j != 0) {
            idsByKey.put(key.routeState, Long.valueOf(j));
            return j;
        }
        RouteState routeState = key.routeState;
        return nextIdFor(routeState);
    }

    public final synchronized long idOfRequest(PluginBinding key) {
        WeakHashMap weakHashMap = idsByObject;
        Object obj = weakHashMap.get(key);
        if (obj == null) {
            IdAssigner idAssigner = INSTANCE;
            Method method = (Method) reflectiveMethodCache.get();
            boolean didComplete = false;
            long assignedId = 0;
            if (method != null) {
                try {
                    Object invoke = method.invoke(key, new Object[0]);
                    assignedId = ((Long) invoke).longValue();
                    if (assignedId != 0) {
                        didComplete = true;
                    }
                } catch (Exception unused) {
                }
            }
            // Falls back when the method is absent, throws, or returns 0. The fallback id is keyed
            // by the engine, so bindings that share an engine also share this id.
            if (!didComplete) {
                assignedId = idAssigner.nextIdFor(key.getFlutterEngine());
            }
            obj = Long.valueOf(assignedId);
            weakHashMap.put(key, obj);
        }
        return ((Number) obj).longValue();
    }

    public final synchronized long nextIdFor(Object key) {
        Object obj = idsByKey.get(key);
        if (obj == null) {
            long j = nextId;
            nextId = j - 1;
            obj = Long.valueOf(j);
            idsByKey.put(key, obj);
        }
        return ((Number) obj).longValue();
    }
}
