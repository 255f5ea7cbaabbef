/*
 * Activity base that owns an ActivityLifecycle registry and calls LifecycleReporter.inject once
 * onCreate has run. It moves the registry to CREATED before the instance state is saved. Key and
 * shortcut events first go to KeyEventDispatcher.dispatchBeforeHierarchy, and a true result ends
 * dispatch. From API 28 the platform handles the rest. Before that, the class reproduces by hand
 * action-bar menu-key handling and unhandled-key listener dispatch, keeping per-window state in a
 * tag on the decor view.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

import androidx.core.view.KeyEventDispatcher;

public abstract class LifecycleActivity extends Activity implements ValueSource {
    public final ActivityLifecycle lifecycleRegistry = new ActivityLifecycle(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is already initialized when the reporter is
        // attached.
        LifecycleReporter.inject(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ActivityLifecycle registry = this.lifecycleRegistry;
        // The main-thread check runs before the state change, and the state is set before super
        // saves, so observers see CREATED first.
        registry.checkMainThread("setCurrentState");
        registry.setState(androidx.lifecycle.Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        if (KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) {
            return true;
        }
        // From API 28 the platform's own dispatch covers the manual steps below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return super.dispatchKeyEvent(event);
        }
        // Before API 28: let the action bar handle the menu key, then track unhandled key listeners by hand.
        onUserInteraction();
        Window win = getWindow();
        if (win.hasFeature(8)) {
            ActionBar actionBar = getActionBar();
            if (event.getKeyCode() == 82 && actionBar != null) {
                // The reflective lookup runs once and is cached in ServiceBase statics; if the
                // method is missing it stays null and the lookup is not retried.
                if (!ServiceBase.menuKeyMethodFetched) {
                    try {
                        ServiceBase.menuKeyMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                    ServiceBase.menuKeyMethodFetched = true;
                }
                Method m = ServiceBase.menuKeyMethod;
                boolean handled = false;
                if (m != null) {
                    try {
                        // A null or failed call counts as not handled, so the event continues down
                        // the window.
                        Object result = m.invoke(actionBar, event);
                        if (result != null) {
                            handled = (Boolean) result;
                        }
                    } catch (IllegalAccessException | InvocationTargetException ignored) {
                    }
                }
                if (handled) {
                    return true;
                }
            }
        }
        // If the window consumed the event, dispatch ends with true.
        if (!win.superDispatchKeyEvent(event)) {
            View decorView = win.getDecorView();
            KeyEvent.DispatcherState state = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // One tracker per decor view, created lazily and stored as a view tag.
                UnhandledKeyTracker helper = (UnhandledKeyTracker) decorView.getTag(2131296465);
                if (helper == null) {
                    helper = new UnhandledKeyTracker();
                    helper.listenerViews = null;
                    helper.capturedKeys = null;
                    helper.lastEvent = null;
                    decorView.setTag(2131296465, helper);
                }
                // On key down, the listener map is rebuilt. Shared tracked views are walked from
                // the end so that removing a cleared weak reference by index does not shift
                // entries still to be visited. Each live view and all its View ancestors are
                // marked.
                if (event.getAction() == 0) {
                    WeakHashMap weakHashMap = helper.listenerViews;
                    if (weakHashMap != null) {
                        weakHashMap.clear();
                    }
                    ArrayList arrayList = UnhandledKeyTracker.trackedViews;
                    if (!arrayList.isEmpty()) {
                        synchronized (arrayList) {
                            if (helper.listenerViews == null) {
                                helper.listenerViews = new WeakHashMap();
                            }
                            for (int i = arrayList.size() - 1; i >= 0; i--) {
                                View root = (View)((WeakReference)UnhandledKeyTracker.trackedViews.get(i)).get();
                                if (root == null) {
                                    UnhandledKeyTracker.trackedViews.remove(i);
                                } else {
                                    helper.listenerViews.put(root, Boolean.TRUE);
                                    for (ViewParent parent = root.getParent(); parent instanceof View; parent = parent.getParent()) {
                                        helper.listenerViews.put((View)parent, Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }
                // If a listener view takes a non-modifier key down, it is remembered per key code
                // in capturedKeys through a weak reference.
                View target = helper.dispatch(decorView);
                int keyCode = event.getKeyCode();
                if (event.getAction() == 0 && target != null && !KeyEvent.isModifierKey(keyCode)) {
                    if (helper.capturedKeys == null) {
                        helper.capturedKeys = new SparseArray();
                    }
                    helper.capturedKeys.put(keyCode, new WeakReference(target));
                }
                // A listener view handled the event, so the KeyEvent fallback is skipped.
                if (target != null) {
                    return true;
                }
            }
            // Last resort: the KeyEvent dispatches to this activity using the decor view's
            // dispatcher state, or null if there is no decor view.
            return event.dispatch(this, decorView != null ? decorView.getKeyDispatcherState() : state, this);
        }
        return true;
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        if (KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) {
            return true;
        }
        // Shortcuts get only the pre-hierarchy step and then the platform's handling.
        return super.dispatchKeyShortcutEvent(event);
    }
}
