package unnamed;

/**
 * url_launcher's browser options: whether a custom tab shows the page title.
 */
public final class ExtendedValuePair {
    public final Boolean value;

    public ExtendedValuePair(Boolean value) {
        this.value = value;
    }
}
