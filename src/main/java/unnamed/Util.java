package unnamed;

import java.util.Objects;

/** Small helpers PlatformViewHost's semantics and platform-view code use. */
public final class Util {
    private Util() {
    }

    public static int ordinal(Enum<?> value) {
        return value.ordinal();
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    /** The value, which must not be null. */
    public static <T> T verify(T value) {
        return Objects.requireNonNull(value);
    }
}
