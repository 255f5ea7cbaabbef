package unnamed;

/** Why an update APK is refused after it was read; reported as the lowercased name. */
public enum VerificationFailure {
    PACKAGE_MISMATCH,
    NOT_NEWER,
    SIGNER_MISMATCH
}
