package unnamed;

import kotlin.jvm.functions.Function1;

/** A suspend function of no arguments as compiled: invoke(continuation). */
public interface SuspendFunction1<P1, R> extends Function1<P1, R> {
}
