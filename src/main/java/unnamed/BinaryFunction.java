package unnamed;

import kotlin.jvm.functions.Function2;

/** A function of two arguments: Kotlin's (A, B) -> R, and the shape of a suspend lambda with one argument. */
public interface BinaryFunction extends Function2<Object, Object, Object> {
    @Override
    Object invoke(Object first, Object second);
}
