package unnamed;

import android.view.View;

/** Callbacks a fragment host gives its fragments: views, and the saved-state store. */
public abstract class HostCallbacksBase {
    public abstract boolean hasDecorView();

    public abstract View findViewById(int id);

    public abstract SavedStateStore getSavedStateStore();
}
