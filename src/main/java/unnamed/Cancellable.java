package unnamed;

/** Something that can be called off. */
public interface Cancellable {
    void cancel();
}
