/*
 * A Kotlin function reference bound to a receiver. Invoking it casts the receiver to
 * NexoroVpnService and passes its one argument, cast to StartRecord, to persistConfig.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import st.nexoro.vpn.NexoroVpnService;

/** A bound one-argument function reference: kind 8 is NexoroVpnService::persistConfig. */
public final class OneArgFunctionRef extends FunctionReferenceImpl implements Function1 {
    public final byte kind;

    public OneArgFunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object config) {
        // Either cast throws ClassCastException when the receiver or argument has another type.
        return ((NexoroVpnService) receiver).persistConfig((StartRecord) config);
    }
}
