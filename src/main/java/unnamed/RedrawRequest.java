package unnamed;

/** A pending asynchronous redraw: its completion runs when Flutter's UI is next shown. */
public final class RedrawRequest implements RenderStateListener {
    public final SurfaceCallbackHandler owner;
    public final Runnable done;

    public RedrawRequest(SurfaceCallbackHandler owner, Runnable done) {
        this.owner = owner;
        this.done = done;
    }

    @Override
    public void onRenderStarted() {
    }

    @Override
    public void onRenderFinished() {
        done.run();
        if (owner.flutterRenderer != null) {
            owner.flutterRenderer.removeIsDisplayingFlutterUiListener(this);
        }
    }
}
