/*
 * Static helpers that each build an exception message and throw it, so a call site needs only one
 * call. None of them returns normally. Message parts are joined with no separators, so callers
 * must put any spaces or punctuation into the strings they pass.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class ThrowHelper {
    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwIntegerValue(long value, Object suffix) throws InvalidIntegerException {
        throw new InvalidIntegerException("Integer value " + value + suffix);
    }

    public static void throwIllegalArgument(Object message) {
        // A null message throws NullPointerException here, before the IllegalArgumentException is
        // created.
        throw new IllegalArgumentException(message.toString());
    }

    public static void throwFragmentError(Object tag, Object message) {
        // Message is "Fragment " followed directly by tag and message. For example, tag "A" with
        // message " not attached" gives "Fragment A not attached".
        throw new FragmentException("Fragment " + tag + message);
    }

    public static void throwIOExceptionWithDetail(Object detail, String prefix) throws IOException {
        // The prefix comes first even though it is the second parameter: detail 42 with prefix
        // "code " gives "code 42".
        String msg = new StringBuilder(prefix).append(detail).toString();
        throw new IOException(msg);
    }

    public static void throwIllegalArgumentMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIndexOutOfBounds(String prefix, int index, Object collection, int size, Object suffix) {
        // Parts are appended in parameter order, with collection used as text between index and
        // size. For example, "Index ", 5, ", size ", 3, "" gives "Index 5, size 3".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(index).append(collection).append(size).append(suffix).toString());
    }

    public static void throwIllegalStateWithValues(String prefix, Object insertedValue, Object suffix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(insertedValue).append(suffix).toString());
    }

    public static void throwIllegalArgumentWithValues(String prefix, Object insertedValue, Object middle, Object suffix, Object trailingValue) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(insertedValue).append(middle).append(suffix).append(trailingValue).toString());
    }

    public static void throwRuntimeWithCause(String prefix, Object insertedValue, Throwable cause) {
        // The cause is kept as the chained cause, so its stack trace stays available.
        throw new RuntimeException(new StringBuilder(prefix).append(insertedValue).toString(), cause);
    }

    public static void throwUnsupported() {
        throw new UnsupportedOperationException();
    }

    public static void throwIllegalArgumentWithPrefix(Object obj, String prefix) {
        // Like throwIOExceptionWithDetail, the prefix parameter goes before obj in the message.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(obj).toString());
    }

    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    public static void throwDefaultException() {
        // Throws Kotlin's exception for a when expression with no matching branch.
        throw new kotlin.NoWhenBranchMatchedException();
    }

    public static void throwIllegalStateWithValue(Object obj, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(obj).toString().toString());
    }

    public static void throwIllegalStateMessage(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalStateWithMessage(Object obj, String prefix) {
        String msg = new StringBuilder(prefix).append(obj).toString();
        throw new IllegalStateException(msg);
    }

    public static void throwIndexOutOfBoundsWithMessage(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    public static void throwIllegalStateWithDetail(Object detail, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(detail).toString());
    }

    public static void throwFileNotFound(Object fileName, String prefix) throws FileNotFoundException {
        throw new FileNotFoundException(new StringBuilder(prefix).append(fileName).toString());
    }
}
