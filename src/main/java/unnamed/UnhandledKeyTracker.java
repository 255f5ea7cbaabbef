package unnamed;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Unhandled-key bookkeeping of one decor view before API 28 (AndroidX's UnhandledKeyEventManager):
 * trackedViews are the views with unhandled-key listeners, listenerViews those views and their
 * ancestors for the current key press, capturedKeys the view that took each key down.
 */
public final class UnhandledKeyTracker {
    public static final ArrayList<WeakReference<View>> trackedViews = new ArrayList<>();

    public WeakHashMap<View, Boolean> listenerViews;
    public SparseArray<WeakReference<View>> capturedKeys;
    public WeakReference<KeyEvent> lastEvent;

    /** The deepest tracked view at or under root, children last to first; null when none. */
    public View dispatch(View root) {
        if (listenerViews == null || !listenerViews.containsKey(root)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = dispatch(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        synchronized (trackedViews) {
            for (WeakReference<View> tracked : trackedViews) {
                if (tracked.get() == root) {
                    return root;
                }
            }
        }
        return null;
    }
}
