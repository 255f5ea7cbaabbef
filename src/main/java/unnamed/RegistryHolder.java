/*
 * Holds one static insertion-ordered map shared by all code in the process.
 */
package unnamed;

import java.util.LinkedHashMap;

public abstract class RegistryHolder {
    public static final LinkedHashMap registry = new LinkedHashMap();
}
