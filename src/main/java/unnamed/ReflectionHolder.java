package unnamed;

import kotlin.jvm.internal.ReflectionFactory;

/** The reflection factory in use: Kotlin's plain one, as kotlin-reflect is not on the class path. */
public final class ReflectionHolder {
    public static final ReflectionFactory factory = new ReflectionFactory();

    private ReflectionHolder() {
    }
}
