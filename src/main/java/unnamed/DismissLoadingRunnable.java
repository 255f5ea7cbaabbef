package unnamed;

/** Tells the picker's loading listener, on the main thread, whether work is now under way. */
public final class DismissLoadingRunnable implements Runnable {
    public final FilePickerDelegate delegate;
    public final boolean loading;

    public DismissLoadingRunnable(FilePickerDelegate delegate, boolean loading) {
        this.delegate = delegate;
        this.loading = loading;
    }

    @Override
    public final void run() {
        SessionHandle sink = delegate.loadingHandler;
        if (sink != null) sink.dispatch(loading);
    }
}
