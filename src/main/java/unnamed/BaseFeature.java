/*
 * A feature with a numeric id whose support check and required-feature lookup both read the
 * client's slot. An empty slot gives false or null; otherwise ThrowHelper.throwClassCast runs
 * first.
 */
package unnamed;

public abstract class BaseFeature extends FeatureBase {
    public boolean isSupported(ConnectedClient inputs) {
        if (inputs.slot.get(null) == null) {
            return false;
        }
        ThrowHelper.throwClassCast();
        return false;
    }

    public com.google.android.gms.common.Feature[] getRequiredPermissions(ConnectedClient inputs) {
        if (inputs.slot.get(null) == null) {
            return null;
        }
        ThrowHelper.throwClassCast();
        return null;
    }

    public BaseFeature(int id) {
        super(id);
    }
}
