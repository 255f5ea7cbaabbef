package unnamed;

/** Told when a fragment is attached to the host. */
public interface AttachListener {
    void onAttachFragment();
}
