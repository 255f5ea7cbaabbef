package unnamed;

/** The Android SDK level, read reflectively once; null when not running on Android. */
public final class ApiLevel {
    public static final Integer current;

    static {
        Integer level;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            level = value instanceof Integer ? (Integer) value : null;
        } catch (Throwable unavailable) {
            level = null;
        }
        current = level;
    }

    private ApiLevel() {
    }
}
