package unnamed;

import android.app.Activity;

/**
 * An activity that hosts fragments (what ActivityHostDelegate forwards to): its saved-state
 * store, fragment manager holder, data source, model store and request listeners.
 */
public abstract class PickerHostActivity extends Activity {
    public final SavedStateStore savedStateStore = new SavedStateStore();
    public final ManagerHolder managerHolder = new ManagerHolder();

    public abstract DataSource getDataSource();

    public abstract ModelStore getModelStore();

    public abstract void addRequestListener(RequestHandle request);

    public abstract void removeRequestListener(RequestHandle request);

    /** Holds the host's fragment manager once it is created. */
    public static final class ManagerHolder {
        public Object manager;
    }
}
