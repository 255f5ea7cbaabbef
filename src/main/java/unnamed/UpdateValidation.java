package unnamed;

import kotlin.text.Regex;

/** Checks on the install call's arguments. */
public final class UpdateValidation {
    /** A SHA-256 digest as the app formats one: 64 lowercase hex digits. */
    public static final Regex sha256Pattern = new Regex("^[0-9a-f]{64}$");

    private UpdateValidation() {
    }
}
