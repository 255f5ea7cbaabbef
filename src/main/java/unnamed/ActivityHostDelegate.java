/*
 * Exposes one PickerHostActivity to code that works through several owner and listener interfaces,
 * forwarding almost every call straight to that activity or to fields it holds. The same activity
 * is stored three times under its host, activity and context types, so each caller can take the
 * type it needs. Only the handler and the state registry belong to the delegate itself; both are
 * created once, in the constructor.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;

public final class ActivityHostDelegate extends HostCallbacksBase
        implements RequestListener, ModelStoreOwner, DataSourceOwner, ManagerOwner, AttachListener {

    public final PickerHostActivity host;
    public final Activity activity;
    public final Context context;
    public final Handler handler;
    public final StateRegistry registry;

    public ActivityHostDelegate(PickerHostActivity host) {
        this.host = host;
        this.activity = host;
        this.context = host;
        // new Handler() binds to the Looper of the constructing thread, so the delegate must be
        // built on a thread that has one, normally the main thread.
        this.handler = new Handler();
        this.registry = new StateRegistry();
    }

    @Override
    public final ManagerHandle getManagerHandle() {
        // The cast throws ClassCastException if the manager held by the activity is not a
        // ManagerHandle.
        return (ManagerHandle) host.managerHolder.manager;
    }

    @Override
    public final void onRequestRemoved(RequestHandle request) {
        host.removeRequestListener(request);
    }

    @Override
    public final DataSource getDataSource() {
        return host.getDataSource();
    }

    @Override
    public final boolean hasDecorView() {
        Window window = host.getWindow();
        // peekDecorView returns null until the decor view exists and, unlike getDecorView, never
        // creates it, so this check has no side effect on the window.
        return window != null && window.peekDecorView() != null;
    }

    @Override
    public final View findViewById(int id) {
        return host.findViewById(id);
    }

    @Override
    public final SavedStateStore getSavedStateStore() {
        return host.savedStateStore;
    }

    @Override
    public final ModelStore getModelStore() {
        return host.getModelStore();
    }

    @Override
    public final void onRequestAdded(RequestHandle request) {
        host.addRequestListener(request);
    }

    /**
     * Intentionally empty: attaching a fragment needs no work from this delegate.
     */
    @Override
    public final void onAttachFragment() {
    }
}
