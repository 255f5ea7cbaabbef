package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's array extensions, callable from Java; each hands on to kotlin.collections.ArraysKt. */
public final class ByteArrays {
    private ByteArrays() {
    }

    /** The bytes, each mapped by transform, joined with separator; the trailing int changes nothing. */
    public static String joinToString(byte[] bytes, CharSequence separator, Function1 transform,
            int defaults) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }

    public static <T> List<T> toList(T[] items) {
        return ArraysKt.toList(items);
    }

    public static <T> List<T> take(int count, T[] items) {
        return ArraysKt.take(items, count);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
