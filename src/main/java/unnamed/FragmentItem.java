package unnamed;

import java.util.UUID;

/**
 * A fragment as its manager sees it: a unique who, an optional tag, whether it is added or kept
 * across configuration changes, and the manager of its own child fragments.
 */
public class FragmentItem {
    public String who = UUID.randomUUID().toString();
    public String tag;
    public boolean added;
    public boolean retainInstance;
    public FragmentManagerCore childManager = new FragmentManagerCore();
}
