/*
 * Abstract Resources subclass whose constructor passes null to the Resources constructor.
 */
package unnamed;

import android.content.res.Resources;

public abstract class BaseResources extends Resources {
    protected BaseResources() {
        super(null);
    }
}
