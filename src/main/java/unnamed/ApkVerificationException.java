package unnamed;

/** An update APK that failed a check before any installer session was made; reason names the check. */
public final class ApkVerificationException extends Exception {
    public final String reason;

    public ApkVerificationException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
