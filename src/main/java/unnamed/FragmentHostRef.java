package unnamed;

/** The activity's fragment host (AndroidX's FragmentHostCallback): holds its fragment manager. */
public final class FragmentHostRef {
    public final FragmentManagerCore fragmentManager = new FragmentManagerCore();
}
