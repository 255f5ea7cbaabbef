package unnamed;

/** Where a ValueSource's value came from. */
public interface Source {
}
