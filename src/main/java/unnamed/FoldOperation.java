package unnamed;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CopyableThreadContextElement;

/**
 * A context fold step; kind 2 answers whether any element so far is a thread-context element that
 * must be copied into child coroutines.
 */
public final class FoldOperation implements Function2<Object, Object, Object> {
    public final byte kind;

    public FoldOperation(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object found, Object element) {
        return (Boolean) found || element instanceof CopyableThreadContextElement;
    }
}
