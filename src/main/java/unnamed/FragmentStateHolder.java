package unnamed;

/** The state manager of one active fragment (AndroidX's FragmentStateManager). */
public final class FragmentStateHolder {
    public final FragmentItem fragment;

    public FragmentStateHolder(FragmentItem fragment) {
        this.fragment = fragment;
    }
}
