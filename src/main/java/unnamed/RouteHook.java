package unnamed;

import kotlin.jvm.functions.Function1;

/** A one-argument function (Kotlin's (Any?) -> Any?) handed between Java and Kotlin code. */
public interface RouteHook extends Function1<Object, Object> {
}
