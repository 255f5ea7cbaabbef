package unnamed;

import java.util.HashMap;

/** Fragments kept across configuration changes, by who (AndroidX's FragmentManagerViewModel). */
public final class RetainedState {
    public final HashMap<String, FragmentItem> retained = new HashMap<>();

    public void removeRetained(FragmentItem fragment) {
        retained.remove(fragment.who);
    }
}
