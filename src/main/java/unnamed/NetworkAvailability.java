/*
 * Immutable value holding two flags and a list of evicted items, with equality, hashing and text
 * built from all three fields; the no-argument form gives false, false and an empty list.
 */
package unnamed;

import java.util.List;

public final class NetworkAvailability {
    public final boolean accepted;
    public final boolean changed;
    public final List evicted;

    public NetworkAvailability(boolean accepted, boolean changed, List evicted) {
        this.accepted = accepted;
        this.changed = changed;
        this.evicted = evicted;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkAvailability)) {
            return false;
        }
        NetworkAvailability networkAvailability = (NetworkAvailability) obj;
        return this.accepted == networkAvailability.accepted && this.changed == networkAvailability.changed && kotlin.jvm.internal.Intrinsics.areEqual(this.evicted, networkAvailability.evicted);
    }

    @Override
    public final int hashCode() {
        // Combines field hashes as (accepted * 31 + changed) * 31 + list hash; for example, true
        // and false give (1231 * 31 + 1237) * 31 = 1221338, plus the list's hash.
        return this.evicted.hashCode() + ((Boolean.hashCode(this.changed) + (Boolean.hashCode(this.accepted) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NetworkAvailability(accepted=" + this.accepted + ", changed=" + this.changed + ", evicted=" + this.evicted + ")";
    }

    public NetworkAvailability() {
        this(false, false, kotlin.collections.EmptyList.INSTANCE);
    }
}
