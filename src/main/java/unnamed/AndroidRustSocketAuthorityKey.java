/*
 * Immutable key combining a socket epoch with a network handle, with equality and hashing over
 * both, and a constructor that rejects a zero handle.
 */
package unnamed;

public final class AndroidRustSocketAuthorityKey {
    public final AndroidRustSocketEpoch epoch;
    public final long networkHandle;

    public AndroidRustSocketAuthorityKey(AndroidRustSocketEpoch epoch, long networkHandle) {
        this.epoch = epoch;
        this.networkHandle = networkHandle;
        // The check runs after both fields are set, but a zero handle still makes the constructor
        // throw, so no such key is returned.
        if (networkHandle == 0L) {
            ThrowHelper.throwIllegalArgument("network handle must be non-zero");
            // If throwIllegalArgument ever returned, this would throw a NullPointerException, so
            // construction never completes with a zero handle.
            throw null;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AndroidRustSocketAuthorityKey)) {
            return false;
        }
        AndroidRustSocketAuthorityKey other = (AndroidRustSocketAuthorityKey) o;
        return epoch.equals(other.epoch) && networkHandle == other.networkHandle;
    }

    @Override
    public final int hashCode() {
        int result = epoch.hashCode() * 31;
        return Long.hashCode(networkHandle) + result;
    }

    @Override
    public final String toString() {
        return "AndroidRustSocketAuthorityKey(epoch=" + epoch + ", networkHandle=" + networkHandle + ")";
    }
}
