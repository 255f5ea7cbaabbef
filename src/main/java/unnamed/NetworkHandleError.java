package unnamed;

/** Why a physical network could not be published with its handle. */
public enum NetworkHandleError {
    HANDLE_UNAVAILABLE,
    HANDLE_ZERO
}
