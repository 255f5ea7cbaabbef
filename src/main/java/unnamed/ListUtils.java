package unnamed;

/** The collection helpers under one name, as Kotlin's CollectionsKt facade is. */
public final class ListUtils extends IterableUtils {
    private ListUtils() {
    }
}
