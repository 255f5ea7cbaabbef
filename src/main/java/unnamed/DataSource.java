package unnamed;

/** The source of back-press and result dispatch that a fragment host activity hands its fragments. */
public final class DataSource {
}
