/*
 * Lazily created process-wide singleton holding one WakeHolder. getInstance uses double-checked
 * locking on the class, and the volatile field lets other threads see the finished instance.
 */
package unnamed;

public final class SharedServiceState {
    public static volatile SharedServiceState instance;
    public final WakeHolder state = new WakeHolder();

    public static SharedServiceState getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SharedServiceState.class) {
            if (instance == null) {
                instance = new SharedServiceState();
            }
        }
        return instance;
    }
}
