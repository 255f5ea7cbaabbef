/*
 * Gives Java code callable forms of kotlin.Result's '-' named functions, failure creation, string
 * concatenation and the data-class hash step. A success is the bare value and a failure is a
 * kotlin.Result.Failure, so the success and failure tests only check for that class. box_impl
 * alone reaches Kotlin through a MethodHandle, which is looked up once when Result is first
 * initialised.
 */
package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class ResultUtils {

    /**
     * The static members of kotlin.Result that Kotlin names with '-' (constructor-impl, isFailure-impl,
     * ...), under names Java can call. Same representation as Kotlin: a success is the value itself, a
     * failure is a kotlin.Result.Failure made by kotlin.ResultKt.createFailure.
     */
    public static final class Result {
        /**
         * Holds kotlin.Result's box-impl. Its name contains '-', so Java source cannot call it
         * directly, and it is found by name and signature instead.
         */
        private static final MethodHandle BOX;

        static {
            try {
                // publicLookup finds only public members. If the lookup fails, Result fails to
                // initialise, and every later use of the class throws NoClassDefFoundError.
                BOX = MethodHandles.publicLookup().findStatic(kotlin.Result.class, "box-impl",
                        MethodType.methodType(kotlin.Result.class, Object.class));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private Result() {
        }

        /** Written as `new Result.Failure(e)` inside constructor_impl, which turns it into Kotlin's failure. */
        public static final class Failure {
            public final Throwable exception;

            public Failure(Throwable exception) {
                this.exception = exception;
            }
        }

        public static Object constructor_impl(Object value) {
            // For example, constructor_impl(new Failure(e)) gives Kotlin's failure holding e,
            // while constructor_impl("x") gives "x" itself.
            return value instanceof Failure ? kotlin.ResultKt.createFailure(((Failure) value).exception) : value;
        }

        public static boolean isSuccess_impl(Object result) {
            // null is not an instance of anything, so a null result counts as a success.
            return !(result instanceof kotlin.Result.Failure);
        }

        public static boolean isFailure_impl(Object result) {
            return result instanceof kotlin.Result.Failure;
        }

        public static Throwable exceptionOrNull_impl(Object result) {
            // Any success gives null here, including one whose value is null.
            return result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        }

        public static kotlin.Result box_impl(Object result) {
            try {
                // Any Throwable from the handle is rethrown wrapped in an IllegalStateException,
                // so callers only ever see an unchecked exception.
                return (kotlin.Result) BOX.invoke(result);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }

    private ResultUtils() {
    }

    /**
     * This method and the five after it return exactly the same thing: Kotlin's failure wrapping
     * exception. None of them logs or throws.
     */
    public static Object createFailure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    public static Object failure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    public static Object failureOf(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    public static Object toFailure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    /** runCatching whose result the caller drops. */
    public static Object discardFailure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    /** runCatching whose result the caller drops. */
    public static Object logFailure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    // String templates and data-class hash steps that the compiler outlined.

    public static String concat(Object a, Object b) {
        // String.valueOf turns the expression into string concatenation. A null operand prints as
        // "null".
        return String.valueOf(a) + b;
    }

    public static String concat(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String concat3(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String concatWithInt(String prefix, int value) {
        return prefix + value;
    }

    public static String appendInt(String prefix, int value) {
        return prefix + value;
    }

    public static String format(String prefix, int value) {
        return prefix + value;
    }

    public static String formatPair(int first, int second, String prefix, String separator) {
        // The prefix comes first even though it is the third parameter. For example, formatPair(3,
        // 7, "x=", ", y=") gives "x=3, y=7", and describeRange gives the same.
        return prefix + first + separator + second;
    }

    public static String describeRange(int first, int second, String prefix, String separator) {
        return prefix + first + separator + second;
    }

    public static StringBuilder buildMessage(String prefix, long value, String suffix) {
        // Returns the builder rather than a String so callers can keep appending. appendLast or
        // appendMessage then finish it with toString.
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder startBuilder(String prefix, long value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder buildPrefix(String prefix, long value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static void appendPair(StringBuilder sb, Object first, String separator, Object second, String suffix) {
        sb.append(first).append(separator).append(second).append(suffix);
    }

    public static String appendLast(StringBuilder sb, Object last, String suffix) {
        return sb.append(last).append(suffix).toString();
    }

    /** One data-class hashCode step: (hash + value) * multiplier. */
    public static int mixHash(int value, int hash, int multiplier) {
        // For example, mixHash(5, 2, 31) = (2 + 5) * 31 = 217. An int overflow wraps silently.
        return (hash + value) * multiplier;
    }

    public static int hashLong(long value, int hash, int multiplier) {
        // Long.hashCode xors the high and low 32 bits, so hashLong(1L, 0, 31) = 31.
        return (hash + Long.hashCode(value)) * multiplier;
    }

    public static int combineHash(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }

    public static int combineHash(Object value, int hash, int multiplier) {
        // A long argument selects the long overload above. Any other value comes here and goes
        // through hashStep.
        return hashStep(value, hash, multiplier);
    }

    public static String appendMessage(StringBuilder sb, Object value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static int hashStep(Object value, int hash, int multiplier) {
        // null counts as 0, so hashStep(null, 4, 31) = 124.
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
