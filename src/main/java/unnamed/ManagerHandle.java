package unnamed;

/** The manager a ManagerOwner hands out. */
public interface ManagerHandle {
}
