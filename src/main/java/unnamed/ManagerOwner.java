package unnamed;

/** Gives access to the manager of pending results. */
public interface ManagerOwner {
    ManagerHandle getManagerHandle();
}
