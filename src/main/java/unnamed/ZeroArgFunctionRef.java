/*
 * A bound Kotlin function reference with no arguments whose invoke dispatches on kind: 4 returns
 * the bound AtomicLong's current value, and every other kind calls clearPersistedConfig on the
 * bound service.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import st.nexoro.vpn.NexoroVpnService;

/**
 * A bound no-argument function reference: kind 4 is AtomicLong::get, kind 5 is
 * NexoroVpnService::clearPersistedConfig.
 */
public final class ZeroArgFunctionRef extends FunctionReferenceImpl implements Function0 {
    public final byte kind;

    public ZeroArgFunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 4) {
            return ((AtomicLong) receiver).get();
        }
        // Every kind except 4 lands here, so the receiver must then be a NexoroVpnService or the
        // cast throws.
        return ((NexoroVpnService) receiver).clearPersistedConfig();
    }
}
