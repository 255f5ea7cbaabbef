/*
 * Holds one request made of an owner identity, a generation number and a CompletableDeferred that
 * is completed with a PhysicalNetwork. Equality needs equal identities, the same generation and
 * the very same waiter object. Two requests with separate deferreds therefore never match, even
 * when identity and generation agree.
 */
package unnamed;

import kotlinx.coroutines.CompletableDeferred;

public final class NativeCorePreparation {
    public final OwnerToken identity;
    public final CompletableDeferred<PhysicalNetwork> waiter;
    public final long generation;

    public NativeCorePreparation(OwnerToken identity, long generation, CompletableDeferred<PhysicalNetwork> waiter) {
        this.identity = identity;
        this.generation = generation;
        this.waiter = waiter;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof NativeCorePreparation) {
            NativeCorePreparation nativeCorePreparation = (NativeCorePreparation) obj;
            // identity must be non-null, as equals is called on it directly.
            if (this.identity.equals(nativeCorePreparation.identity) && this.generation == nativeCorePreparation.generation && this.waiter == nativeCorePreparation.waiter) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Stays consistent with equals by adding the waiter's hash to ResultUtils.hashLong over
        // the generation and 31 times the identity's hash.
        return this.waiter.hashCode() + ResultUtils.hashLong(this.generation, this.identity.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "NativeCoreStartPreparation(identity=" + this.identity + ", generation=" + this.generation + ", waiter=" + this.waiter + ")";
    }
}
