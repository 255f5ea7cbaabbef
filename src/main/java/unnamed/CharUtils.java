package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's string extensions that take one char or a prefix; each hands on to kotlin.text.StringsKt. */
public final class CharUtils {
    private CharUtils() {
    }

    /** The text with every c replaced by a space, so a line break keeps words apart on one line. */
    public static String replaceChar(String text, char c) {
        return StringsKt.replace(text, c, ' ', false);
    }

    public static String stripChar(String text, char c) {
        return replaceChar(text, c);
    }

    /** The text before the first c, or all of it when there is none. */
    public static String takeBefore(String text, char c) {
        return StringsKt.substringBefore(text, c, text);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
