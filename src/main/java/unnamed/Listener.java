package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Bound to a map-shaped TunnelStore (kind 1): invoking it with (key, value) sets that value. */
public final class Listener implements Function2<Object, Object, Object> {
    public final TunnelStore store;
    public final byte kind;

    public Listener(TunnelStore store, byte kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object key, Object value) {
        store.setValue(value, (String) key);
        return Unit.INSTANCE;
    }
}
