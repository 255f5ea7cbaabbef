package unnamed;

/** The state SharedServiceState keeps for the process. */
public final class WakeHolder {
}
