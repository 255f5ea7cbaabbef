package unnamed;

/** Failures PlatformViewHost raises: bad arguments, bad state, and platform views this embedding cannot show. */
public abstract class Results {
    public static void rejectArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void rejectState(Object subject, String message) {
        throw new IllegalStateException(message + subject);
    }

    public static void unsupported() {
        throw new UnsupportedOperationException("This embedding has no platform view to act on");
    }
}
