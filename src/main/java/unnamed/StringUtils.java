package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/** Kotlin's String extensions (kotlin.text.StringsKt) for the Java callers. */
public final class StringUtils {

    private StringUtils() {
    }

    public static String take(String text, int n) {
        return StringsKt.take(text, n);
    }

    /** The first maxChars characters. */
    public static String truncate(String text, int maxChars) {
        return StringsKt.take(text, maxChars);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static CharSequence trimEnd(CharSequence text) {
        return StringsKt.trimEnd(text);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** Zero-padded, as the frame lines that use it print (e.g. "#03 pc 000000000001a2b4"). */
    public static String padStart(String text, int length) {
        return StringsKt.padStart(text, length, '0');
    }

    public static String removePrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /** Splits at any of the delimiters into at most limit parts (0: no limit). */
    public static List<String> split(CharSequence text, char[] delimiters, int limit) {
        return StringsKt.split(text, delimiters, false, limit);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static String substringBefore(String text, char delimiter, String missing) {
        return StringsKt.substringBefore(text, delimiter, missing);
    }

    public static String substringAfter(String text, char delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }
}
