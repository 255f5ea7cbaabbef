package unnamed;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

/**
 * A Sequence over its source, chosen by kind: kind 3 gives the lines of a text (as Kotlin's
 * lineSequence); kind 1 gives the wrapped iterator itself, so it can be walked once.
 */
public final class IteratorWrapper implements Sequence<Object> {
    private final Object source;
    private final byte kind;

    public IteratorWrapper(Object source, byte kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Iterator<Object> iterator() {
        if (kind == 3) {
            return (Iterator) StringsKt.lineSequence((CharSequence) source).iterator();
        }
        return (Iterator<Object>) source;
    }
}
