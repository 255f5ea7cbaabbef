package unnamed;

/**
 * Who holds the native core owner slot: nobody (NoOwner), a start in progress, a running owner,
 * an owner being stopped, or one retained after an unconfirmed stop. The generation is null only
 * for NoOwner.
 */
public interface StartingMarker {
    Long getGeneration();
}
