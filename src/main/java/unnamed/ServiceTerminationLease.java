/*
 * Pairs an owner identity with a service start id. Two leases are equal when their identities are
 * equal and their start ids match, and the hash is built from the same two fields.
 */
package unnamed;

public final class ServiceTerminationLease {
    public final OwnerToken identity;
    public final int startId;

    public ServiceTerminationLease(OwnerToken identity, int startId) {
        this.identity = identity;
        this.startId = startId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ServiceTerminationLease) {
                ServiceTerminationLease serviceTerminationLease = (ServiceTerminationLease) obj;
                // identity must be non-null, since equals is called on it directly.
                if (this.identity.equals(serviceTerminationLease.identity) && this.startId == serviceTerminationLease.startId) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A startId of 3 with an identity hash of 10 gives 3 + 310 = 313.
        return Integer.hashCode(this.startId) + (this.identity.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AndroidServiceTerminationLease(identity=" + this.identity + ", startId=" + this.startId + ")";
    }
}
