/*
 * Continuation state for NexoroVpnHelper.applyPolicy: invokeSuspend records the resumed result,
 * sets the sign bit of label and re-enters applyPolicy with a null first argument and this object.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendResultHolder extends ContinuationImpl {
    public final NexoroVpnHelper owner;
    public Object result;
    public int label;

    public SuspendResultHolder(NexoroVpnHelper nexoroVpnHelper, ContinuationImpl continuationBase) {
        super(continuationBase);
        this.owner = nexoroVpnHelper;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.applyPolicy(null, this);
    }
}
