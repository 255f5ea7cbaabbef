/*
 * Mutable record of one operation on a FragmentItem: an op code, four animation values, an old and
 * a new lifecycle state, and a fromAddOp flag.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public final class StateRecord {
    public int opCode;
    public FragmentItem fragment;
    public int enterAnim;
    public int exitAnim;
    public int popEnterAnim;
    public int popExitAnim;
    public Lifecycle.State oldState;
    public Lifecycle.State newState;
    public boolean fromAddOp;

    /**
     * Leaves every field at its default: 0, null or false.
     */
    public StateRecord() {
    }

    public StateRecord(int opCode, FragmentItem fragment) {
        this.opCode = opCode;
        this.fragment = fragment;
        this.fromAddOp = false;
        this.newState = Lifecycle.State.RESUMED;
        this.oldState = Lifecycle.State.RESUMED;
    }

    /**
     * The third argument is ignored. This constructor always sets fromAddOp to true, while the
     * two-argument one sets it to false, and both start both states at RESUMED.
     */
    public StateRecord(int opCode, FragmentItem fragment, int fromAddOp) {
        this.opCode = opCode;
        this.fragment = fragment;
        this.fromAddOp = true;
        this.newState = Lifecycle.State.RESUMED;
        this.oldState = Lifecycle.State.RESUMED;
    }
}
