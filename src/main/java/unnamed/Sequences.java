/*
 * Static Java entry points that forward raw Sequence arguments to the Kotlin standard library's
 * toList and map, without generic types.
 */
package unnamed;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Kotlin's Sequence extensions (kotlin.sequences.SequencesKt) for the Java callers. */
public final class Sequences {

    private Sequences() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }

    /**
     * map is lazy: transform runs only when the returned sequence is iterated.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Sequence map(Sequence sequence, Function1 transform) {
        return SequencesKt.map(sequence, transform);
    }
}
