/*
 * Runs a callback once, just before the view's next draw, then unregisters itself from both the
 * view tree observer and the view's attach-state listeners. If the view detaches before drawing,
 * it unregisters without running the callback. The observer is refreshed on attach, and removal
 * falls back to the view's current observer when the stored one is no longer alive.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawOnceListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    public final Runnable action;
    public final View view;
    public ViewTreeObserver viewTreeObserver;

    public PreDrawOnceListener(View view, Runnable runnable) {
        this.view = view;
        this.viewTreeObserver = view.getViewTreeObserver();
        this.action = runnable;
    }

    public static void install(View view, Runnable runnable) {
        if (view != null) {
            PreDrawOnceListener listener = new PreDrawOnceListener(view, runnable);
            view.getViewTreeObserver().addOnPreDrawListener(listener);
            view.addOnAttachStateChangeListener(listener);
            return;
        }
        throw new NullPointerException("view == null");
    }

    @Override
    public final boolean onPreDraw() {
        if (this.viewTreeObserver.isAlive()) {
            this.viewTreeObserver.removeOnPreDrawListener(this);
        } else {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        this.view.removeOnAttachStateChangeListener(this);
        this.action.run();
        // Returning true lets the current draw go ahead.
        return true;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Re-reads the observer, since after attaching the view may report a different one than
        // the one captured in the constructor.
        this.viewTreeObserver = view.getViewTreeObserver();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        if (this.viewTreeObserver.isAlive()) {
            this.viewTreeObserver.removeOnPreDrawListener(this);
        } else {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        this.view.removeOnAttachStateChangeListener(this);
    }
}
