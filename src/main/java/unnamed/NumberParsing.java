package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's toIntOrNull / toLongOrNull: null unless the whole text is a decimal number in range. */
public final class NumberParsing {

    private NumberParsing() {
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Integer parseIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Long parseLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
