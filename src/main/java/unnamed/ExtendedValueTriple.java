package unnamed;

import java.util.Map;

/**
 * url_launcher's in-app web view options: JavaScript on, DOM storage on, extra request headers.
 */
public final class ExtendedValueTriple {
    public final boolean first;
    public final boolean second;
    public final Map values;

    public ExtendedValueTriple(boolean first, boolean second, Map values) {
        this.first = first;
        this.second = second;
        this.values = values;
    }
}
