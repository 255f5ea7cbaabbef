package unnamed;

import kotlin.jvm.functions.Function0;

/** A task with no arguments that gives a result: Kotlin's () -> Any?. */
public interface Action extends Function0<Object> {
    @Override
    Object invoke();
}
