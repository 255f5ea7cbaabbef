package unnamed;

import st.nexoro.vpn.MainActivity;

/**
 * MainActivity's lazy initializer (kind 3): builds the watchdog holder, a TombstoneReader of the
 * handle form whose handle is this initializer (for its activity) and whose buffer holds the
 * running watchdog thread.
 */
public final class ActivityInitializers implements Action, SourceHandle {
    public final MainActivity activity;
    public final byte kind;

    public ActivityInitializers(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return new TombstoneReader(this);
    }
}
