package unnamed;

/** Creation extras that may be added to, starting from a copy of others (AndroidX's MutableCreationExtras). */
public final class MutableExtras extends CreationExtras {
    public MutableExtras(CreationExtras initial) {
        extras.putAll(initial.extras);
    }
}
