/*
 * Immutable value holding an eligibility flag, an integer type and an expense flag, with equality
 * over all three fields and a matching hash and readable string form.
 */
package unnamed;

public final class CallbackCapabilities {
    public final boolean eligible;
    public final boolean expensive;
    public final int type;

    public CallbackCapabilities(boolean eligible, int type, boolean expensive) {
        this.eligible = eligible;
        this.type = type;
        this.expensive = expensive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CallbackCapabilities)) {
            return false;
        }
        CallbackCapabilities callbackCapabilities = (CallbackCapabilities) obj;
        if (this.eligible != callbackCapabilities.eligible) {
            return false;
        }
        if (this.type != callbackCapabilities.type) {
            return false;
        }
        if (this.expensive != callbackCapabilities.expensive) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the same three fields that equals compares, so equal objects hash equally;
        // mixHash receives the type and eligible's hash times 31, and expensive's hash is added
        // last.
        return Boolean.hashCode(this.expensive) + ResultUtils.mixHash(this.type, Boolean.hashCode(this.eligible) * 31, 31);
    }

    @Override
    public final String toString() {
        return "CallbackCapabilities(eligible=" + this.eligible + ", type=" + this.type + ", expensive=" + this.expensive + ")";
    }
}
